package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [String] argument of the `get` function.
 */
public object StringArgType : () -> KType {
  /**
   * Non-null String, read from os[1] as the name passed to get.
   */
  override fun invoke(): KType = typeOf<String>()
}
