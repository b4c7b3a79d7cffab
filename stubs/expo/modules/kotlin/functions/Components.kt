// Stand-ins for Expo's function components: a JS-callable body with the KTypes its arguments convert to.
package expo.modules.kotlin.functions

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.JSTypeConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KType

/**
 * Every call, including a sync one, settles a promise. Missing arguments convert as null and extra
 * ones are dropped, whereas Expo rejects a wrong argument count.
 */
abstract class BaseFunction(val name: String, val argTypes: Array<KType>) {
  protected fun convertArgs(args: List<Any?>): Array<Any?> =
    Array(argTypes.size) { JSTypeConverter.convert(args.getOrNull(it), argTypes[it]) }

  /** Runs the function for a JS call; its result or error settles the promise. */
  abstract fun call(appContext: AppContext, args: List<Any?>, promise: Promise)
}

class SyncFunctionComponent(
  name: String,
  argTypes: Array<KType>,
  private val body: (Array<Any?>) -> Any?,
) : BaseFunction(name, argTypes) {
  override fun call(appContext: AppContext, args: List<Any?>, promise: Promise) =
    promise.resolve(body(convertArgs(args)))
}

class AsyncFunctionWithPromiseComponent(
  name: String,
  argTypes: Array<KType>,
  private val body: (Array<Any?>, Promise) -> Unit,
) : BaseFunction(name, argTypes) {
  override fun call(appContext: AppContext, args: List<Any?>, promise: Promise) =
    body(convertArgs(args), promise)
}

class SuspendFunctionComponent(
  name: String,
  argTypes: Array<KType>,
  private val body: suspend CoroutineScope.(Array<Any?>) -> Any?,
) : BaseFunction(name, argTypes) {
  override fun call(appContext: AppContext, args: List<Any?>, promise: Promise) {
    val converted = convertArgs(args)
    appContext.modulesQueue.launch {
      try {
        promise.resolve(body(converted))
      } catch (e: Throwable) {
        promise.rejectWith(e)
      }
    }
  }
}

fun Promise.rejectWith(e: Throwable) =
  if (e is CodedException) reject(e) else reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
