/*
 * Builds the non-nullable notification KType with typeOf each time it is invoked.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for [CustomNotification].
 */
public object CustomNotificationTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<CustomNotification>()
}
