/*
 * Returns the reflected KType for String whenever it is invoked.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FirstStringArgType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
