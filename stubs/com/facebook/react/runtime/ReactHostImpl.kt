// Stand-in for React Native's ReactHostImpl: creates the React context and the native modules of the
// packages when it starts, and tracks the current activity.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CxxCallbackImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap

class ReactHostImpl(
  private val context: Context,
  private val packages: List<ReactPackage>,
) : ReactHost {
  override var currentReactContext: ReactContext? = null
    private set

  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    val modules = packages.flatMap { it.createNativeModules(reactContext) }
    // As the TurboModule system does, each spec module gets the callback its events go out through.
    modules.filterIsInstance<ReactContextBaseJavaModule>().forEach { module ->
      module.setEventEmitterCallback(CxxCallbackImpl { args ->
        reactContext.emit(module.getName(), args[0] as String, (args.getOrNull(1) as ReadableMap?)?.toHashMap())
      })
    }
    reactContext.initializeModules(modules)
    currentReactContext = reactContext
  }

  override fun onHostResume(activity: Activity?) {
    currentReactContext?.currentActivity = activity
  }

  override fun onHostDestroy(activity: Activity?) {
    currentReactContext?.takeIf { it.currentActivity === activity }?.currentActivity = null
  }

  override fun onBackPressed(): Boolean = false

  @Synchronized
  override fun destroy() {
    currentReactContext?.nativeModules?.forEach { it.invalidate() }
    currentReactContext = null
  }
}
