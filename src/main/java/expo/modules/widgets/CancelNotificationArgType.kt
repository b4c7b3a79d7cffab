package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotification] argument of the `cancel` function.
 */
public object CancelNotificationArgType : () -> KType {
  /**
   * Non-null receiver type for cancel, its only argument.
   */
  override fun invoke(): KType = typeOf<CustomNotification>()
}
