package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for first argument of constructor that has two arguments of type [String].
 */
public object ConstructorFirstArgType : () -> KType {
  /**
   * Both constructor arguments use the same non-null String type.
   */
  override fun invoke(): KType = typeOf<String>()
}
