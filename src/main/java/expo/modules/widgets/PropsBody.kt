package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification

/** Proxy for calling props getter. */
class PropsBody : (Array<Any?>) -> Any? {
  /**
   * A wrong type at os[0] throws ClassCastException rather than returning null.
   */
  override fun invoke(os: Array<Any?>): Any? = (os[0] as CustomNotification).props
}
