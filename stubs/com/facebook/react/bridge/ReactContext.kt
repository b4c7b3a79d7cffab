// Stand-in for React Native's ReactContext: the app's context, its current activity, its native modules,
// and the JS listeners of the events they emit.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set

  private val modules = LinkedHashMap<String, NativeModule>()
  private val listeners = HashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()

  internal fun initializeModules(nativeModules: List<NativeModule>) =
    nativeModules.forEach { modules[it.getName()] = it }

  internal val nativeModules: Collection<NativeModule>
    get() = modules.values

  fun getNativeModule(name: String): NativeModule? = modules[name]

  /** What JS would receive: each listener of `module.event` gets the body. */
  internal fun emit(module: String, event: String, body: Map<String, Any?>?) =
    synchronized(listeners) { listeners["$module.$event"]?.toList() }.orEmpty().forEach { it(body) }

  /** Adds a JS listener; gives how many listen to the module's event now. */
  internal fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit): Int =
    synchronized(listeners) { listeners.getOrPut("$module.$event") { CopyOnWriteArrayList() }.apply { add(listener) }.size }

  internal fun removeListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit): Int =
    synchronized(listeners) { listeners["$module.$event"]?.apply { remove(listener) }?.size ?: 0 }
}

class ReactApplicationContext(base: Context) : ReactContext(base)
