package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the [String] argument of the `post` function.
 */
public object CoroutineStringType : () -> KType {
  /**
   * Position one of post; non-null, so null input does not match.
   */
  override fun invoke(): KType = typeOf<String>()
}
