/*
 * Builds the non-nullable WidgetObject KType with typeOf each time it is invoked.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for [WidgetObject].
 */
public object WidgetObjectTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<WidgetObject>()
}
