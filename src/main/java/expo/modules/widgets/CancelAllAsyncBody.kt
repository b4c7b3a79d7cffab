package expo.modules.widgets

import expo.modules.kotlin.Promise
import expo.modules.widgets.notifications.CustomNotificationFactory

/** Proxy for calling [CustomNotificationFactory.cancelAll] method with a promise. */
class CancelAllAsyncBody : (Array<Any?>, Promise) -> Unit {
  override fun invoke(os: Array<Any?>, promise: Promise) = promise.resolve((os[0] as CustomNotificationFactory).cancelAll())
}
