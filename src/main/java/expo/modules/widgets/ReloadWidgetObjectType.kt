/*
 * Returns the reflected non-null KType of WidgetObject on each call.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReloadWidgetObjectType : () -> KType {
  override fun invoke(): KType = typeOf<WidgetObject>()
}
