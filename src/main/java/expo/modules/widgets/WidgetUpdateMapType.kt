/*
 * Returns the KType of a nullable String-keyed map, unlike the non-null map type in
 * WidgetSnapshotType.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WidgetUpdateMapType : () -> KType {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType = typeOf<Map<String, Any?>?>()
}
