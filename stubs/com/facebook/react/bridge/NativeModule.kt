// Stand-ins for React Native's NativeModule, ReactMethod, Callback and Promise.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

fun interface Callback {
  fun invoke(vararg args: Any?)
}

/** The native side of a JS callback; here it hands the arguments to the host's callback. */
class CxxCallbackImpl(private val callback: Callback) : Callback {
  override fun invoke(vararg args: Any?) = callback.invoke(*args)
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String?, message: String?)

  fun reject(code: String?, throwable: Throwable?)

  fun reject(code: String?, message: String?, throwable: Throwable?)

  fun reject(throwable: Throwable)
}
