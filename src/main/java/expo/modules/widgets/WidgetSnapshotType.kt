/*
 * Returns the KType of a non-null String-keyed map with nullable values.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WidgetSnapshotType : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
