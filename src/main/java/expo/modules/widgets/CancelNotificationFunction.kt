/*
 * Casts the first argument to CustomNotification, cancels it, and returns Unit as its result.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification

class CancelNotificationFunction : (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any {
    val notification = args[0] as CustomNotification
    notification.cancel()
    return Unit
  }
}
