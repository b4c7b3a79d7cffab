// Stand-in for the app's JavaScript bundle, which is not part of the project: a caller that plays its
// part through the running app's host. It looks a native module up by its JS name, calls its functions
// with JS values (String, Double, Boolean, Map, List, ByteArray, null), constructs and uses its classes,
// and listens to its events. Async results come back as the settled promise would give them.
package com.facebook.react.runtime

import com.facebook.react.ReactHost
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import expo.modules.ExpoModulesHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.BaseFunction
import expo.modules.kotlin.functions.rejectWith
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.JSTypeConverter
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import com.facebook.react.bridge.Promise as NativePromise

/** A promise rejection or a thrown error, as JS would catch it. */
class JSException(val code: String?, message: String?) : RuntimeException(message)

/**
 * [idle] runs while a call waits for its promise; a caller on the main thread passes what lets the main
 * looper run.
 */
class JSBundle(private val host: ReactHost, private val idle: () -> Unit = {}) {
  private val reactContext get() = host.currentReactContext ?: throw JSException(null, "React Native has not started")

  fun module(name: String): JSModule {
    val appContext = (reactContext.getNativeModule(ExpoModulesHost.NAME) as ExpoModulesHost?)?.appContext
    appContext?.registry?.get(name)?.let { return JSModule(name, appContext, it.second, null) }
    return JSModule(name, null, null, reactContext.getNativeModule(name) ?: throw JSException(null, "Cannot find native module '$name'"))
  }

  inner class JSModule internal constructor(
    val name: String,
    private val appContext: AppContext?,
    private val definition: ModuleDefinitionData?,
    private val native: NativeModule?,
  ) {
    fun call(function: String, vararg args: Any?): Any? = await { promise ->
      if (native != null) callNative(function, args, promise)
      else find(definition!!.functions[function], function).call(appContext!!, args.toList(), promise)
    }

    fun construct(className: String, vararg args: Any?): Any = await { promise ->
      val cls = find(definition!!.classes[className], className)
      find(cls.constructor, "$className.constructor").call(appContext!!, args.toList(), promise)
    }!!

    /** Calls a method of an object of one of the module's classes. */
    fun callOn(obj: Any, function: String, vararg args: Any?): Any? = await { promise ->
      find(classOf(obj).functions[function], function).call(appContext!!, listOf(obj) + args, promise)
    }

    fun get(obj: Any, property: String): Any? = await { promise ->
      find(classOf(obj).properties[property], property).call(appContext!!, listOf(obj), promise)
    }

    /** Listens to one of the module's events; the returned function removes the listener. */
    fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit): () -> Unit {
      val context = reactContext
      if (context.addListener(name, event, listener) == 1) definition?.onStartObserving?.invoke()
      return { if (context.removeListener(name, event, listener) == 0) definition?.onStopObserving?.invoke() }
    }

    private fun classOf(obj: Any) = definition!!.classes.values.firstOrNull { it.ownerClass?.isInstance(obj) == true }
      ?: throw JSException(null, "$obj is not an object of module '$name'")

    private fun <T> find(member: T?, memberName: String): T =
      member ?: throw JSException(null, "'$memberName' is not a member of module '$name'")

    private fun callNative(function: String, args: Array<out Any?>, promise: Promise) {
      val native = native!!
      val method = find(native.javaClass.methods.firstOrNull { it.name == function }, function)
      var settles = false
      val converted = method.genericParameterTypes.mapIndexed { i, type ->
        when (type) {
          NativePromise::class.java -> NativePromiseAdapter(promise).also { settles = true }
          ReadableMap::class.java -> @Suppress("UNCHECKED_CAST") (args.getOrNull(i) as Map<String, Any?>?)?.let(JavaOnlyMap::from)
          else -> JSTypeConverter.convert(args.getOrNull(i), type)
        }
      }
      val result = method.invoke(native, *converted.toTypedArray())
      if (!settles) promise.resolve(result)
    }
  }

  private fun await(block: (Promise) -> Unit): Any? {
    val future = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        future.complete(
          when (value) {
            is Unit -> null
            is ReadableMap -> value.toHashMap()
            is ReadableArray -> value.toArrayList()
            else -> value
          }
        )
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        future.completeExceptionally(JSException(code, message))
      }
    }
    try {
      block(promise)
    } catch (e: InvocationTargetException) {
      promise.rejectWith(e.targetException)
    } catch (e: JSException) {
      throw e
    } catch (e: Throwable) {
      promise.rejectWith(e)
    }
    val deadline = System.currentTimeMillis() + TIMEOUT_MS
    while (!future.isDone && System.currentTimeMillis() < deadline) {
      idle()
      Thread.sleep(1)
    }
    if (!future.isDone) throw JSException("ERR_TIMEOUT", "No answer within $TIMEOUT_MS ms")
    try {
      return future.get(0, TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  private class NativePromiseAdapter(private val promise: Promise) : NativePromise {
    override fun resolve(value: Any?) = promise.resolve(value)
    override fun reject(code: String?, message: String?) = promise.reject(code ?: "ERR_UNEXPECTED", message, null)
    override fun reject(code: String?, throwable: Throwable?) = promise.reject(code ?: "ERR_UNEXPECTED", throwable?.message, throwable)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = promise.reject(code ?: "ERR_UNEXPECTED", message, throwable)
    override fun reject(throwable: Throwable) = promise.rejectWith(throwable)
  }

  companion object {
    const val TIMEOUT_MS = 10_000L
  }
}
