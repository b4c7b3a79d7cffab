package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for second argument of constructor that has two arguments of type [String].
 */
public object ConstructorSecondArgType : () -> KType {
  /**
   * Order matters: this is position two, after ConstructorFirstArgType.
   */
  override fun invoke(): KType = typeOf<String>()
}
