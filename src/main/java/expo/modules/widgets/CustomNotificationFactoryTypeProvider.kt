/*
 * Supplies the factory KType as a function object, so callers can get it on demand.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for [CustomNotificationFactory].
 */
public object CustomNotificationFactoryTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<CustomNotificationFactory>()
}
