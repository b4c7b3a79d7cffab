package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotificationFactory] argument of the `cancelAll` function.
 */
public object CancelAllArgType : () -> KType {
  /**
   * Sole argument of cancelAll, read from os[0] in the body.
   */
  override fun invoke(): KType = typeOf<CustomNotificationFactory>()
}
