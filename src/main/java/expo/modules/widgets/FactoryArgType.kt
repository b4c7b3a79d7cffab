package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotificationFactory] argument of the `get` function.
 */
public object FactoryArgType : () -> KType {
  /**
   * Describes the receiver, which the body reads from os[0].
   */
  override fun invoke(): KType = typeOf<CustomNotificationFactory>()
}
