/*
 * Casts three positional arguments and passes the data map and options to the notification's
 * update, returning Unit.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification
import expo.modules.widgets.notifications.CustomNotificationUpdateOptions
import kotlinx.coroutines.CoroutineScope

class UpdateNotificationFunction {
  @Suppress("UNCHECKED_CAST")
  suspend operator fun invoke(
    scope: CoroutineScope,
    args: Array<out Any?>
  ): Any {
    val notification = args[0] as CustomNotification
    // Null passes this cast, but key and value types go unchecked at runtime.
    val data = args[1] as Map<String, Any?>?
    val options = args[2] as CustomNotificationUpdateOptions
    notification.update(data, options)
    return Unit
  }
}
