package expo.modules.widgets

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * KType for the nullable map argument of the `post` function.
 */
public object CoroutineMapType : () -> KType {
  /**
   * The outer ? permits a null map; values inside may also be null.
   */
  override fun invoke(): KType = typeOf<Map<String, Any?>?>()
}
