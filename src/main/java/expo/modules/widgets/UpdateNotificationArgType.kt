/*
 * Returns the reflected KType of CustomNotification, the same type NotificationType produces.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateNotificationArgType : () -> KType {
  override fun invoke(): KType = typeOf<CustomNotification>()
}
