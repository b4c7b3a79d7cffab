package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotificationFactory] argument of the `post` function.
 */
public object CoroutineFactoryType : () -> KType {
  /**
   * Position zero of post, matching os[0] in CoroutinePostBody.
   */
  override fun invoke(): KType = typeOf<CustomNotificationFactory>()
}
