package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotificationFactory] argument of the `getActive` function.
 */
public object ActiveArgType : () -> KType {
  /**
   * Non-null receiver type; getActive takes no other argument.
   */
  override fun invoke(): KType = typeOf<CustomNotificationFactory>()
}
