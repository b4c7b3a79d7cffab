/*
 * Expects the factory at index 0; a missing or differently typed element makes the cast throw.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory

/** Proxy for calling [CustomNotificationFactory.cancelAll] method. */
class CancelAllBody : (Array<Any?>) -> Any? {
  override fun invoke(os: Array<Any?>) = (os[0] as CustomNotificationFactory).cancelAll()
}
