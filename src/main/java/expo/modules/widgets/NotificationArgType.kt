package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotification
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [CustomNotification] argument of the props getter.
 */
public object NotificationArgType : () -> KType {
  /**
   * Receiver type for the props getter, read from os[0].
   */
  override fun invoke() = typeOf<CustomNotification>()
}
