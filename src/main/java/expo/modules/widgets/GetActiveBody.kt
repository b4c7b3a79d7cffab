package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory

/** Proxy for calling `getActive` method. */
class GetActiveBody : (Array<Any?>) -> Any? {
  /**
   * A shorter array or a wrong type at os[0] throws before active is read.
   */
  override fun invoke(os: Array<Any?>) = (os[0] as CustomNotificationFactory).active
}
