package expo.modules.widgets

import expo.modules.kotlin.Promise
import expo.modules.widgets.notifications.CustomNotification

/** Proxy for calling `cancel` method with a promise. */
class CancelAsyncBody : (Array<Any?>, Promise) -> Unit {
  override fun invoke(os: Array<Any?>, promise: Promise) {
    promise.resolve((os[0] as CustomNotification).cancel())
  }
}
