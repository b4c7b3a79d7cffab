/*
 * Returns the reflected KType of WidgetObject, the same type ReloadWidgetObjectType returns.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WidgetObjectType : () -> KType {
  override fun invoke(): KType = typeOf<WidgetObject>()
}
