// Stand-ins for Expo's ValueOrUndefined and OptimizedRecord.
package expo.modules.kotlin.types

sealed class ValueOrUndefined<out T> {
  object Undefined : ValueOrUndefined<Nothing>()

  class Value<out T>(val value: T) : ValueOrUndefined<T>()

  companion object {
    fun <T> getUndefined(): ValueOrUndefined<T> = Undefined
  }
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptimizedRecord
