/*
 * Returns the reflected non-null KType of CustomNotification on each invocation.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NotificationType : () -> KType {
  override fun invoke(): KType = typeOf<CustomNotification>()
}
