/*
 * Returns the KType for a nullable map from String keys to nullable values.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NotificationUpdateMapType : () -> KType {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType = typeOf<Map<String, Any?>?>()
}
