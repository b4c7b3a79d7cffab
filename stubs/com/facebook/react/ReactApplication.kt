// Stand-in for React Native's ReactApplication: React Native's runtime is native and can't run on the JVM.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw RuntimeException("ReactNativeHost is not used in the New Architecture")

  val reactHost: ReactHost?
    get() = null
}

/** Stand-in for the legacy host; the New Architecture app never builds one. */
abstract class ReactNativeHost
