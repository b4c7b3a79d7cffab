/*
 * Returns the reflected KType of String, the same type FirstStringArgType returns.
 */
package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SecondStringArgType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
