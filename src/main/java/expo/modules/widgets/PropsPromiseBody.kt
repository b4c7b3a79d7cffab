package expo.modules.widgets

import expo.modules.kotlin.Promise
import expo.modules.widgets.notifications.CustomNotification

/** Proxy for calling props getter method with a promise. */
class PropsPromiseBody : (Array<Any?>, Promise) -> Unit {
  override fun invoke(os: Array<Any?>, promise: Promise) {
    promise.resolve((os[0] as CustomNotification).props)
  }
}
