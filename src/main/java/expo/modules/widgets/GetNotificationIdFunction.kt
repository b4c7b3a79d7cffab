/*
 * Casts the first argument to CustomNotification and returns its id; an argument of another type
 * throws ClassCastException.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification

class GetNotificationIdFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val notification = args[0] as CustomNotification
    return notification.id
  }
}
