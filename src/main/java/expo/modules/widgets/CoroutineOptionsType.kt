package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotificationOptions] argument of the `post` function.
 */
public object CoroutineOptionsType : () -> KType {
  /**
   * Return type is inferred as KType, which is the same as the other providers.
   */
  override fun invoke() = typeOf<CustomNotificationOptions>()
}
