/*
 * Returns the reflected KType of CustomNotificationUpdateOptions; the annotation opts in to the
 * ExperimentalStdlibApi marker for this call.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationUpdateOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NotificationUpdateOptionsType : () -> KType {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType = typeOf<CustomNotificationUpdateOptions>()
}
