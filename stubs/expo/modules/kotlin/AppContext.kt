// Stand-in for Expo's AppContext: creates the modules, gives them the React context and the current
// activity, runs their coroutine functions and delivers their events to JS.
package expo.modules.kotlin

import com.facebook.react.bridge.ReactContext
import expo.modules.core.interfaces.ActivityProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class AppContext(reactContext: ReactContext, moduleClasses: List<Class<out Module>>) {
  val reactContext: ReactContext? = reactContext

  val activityProvider: ActivityProvider? = object : ActivityProvider {
    override val currentActivity get() = reactContext.currentActivity
  }

  val modulesQueue = CoroutineScope(Dispatchers.Default + SupervisorJob())

  /** The modules by their JS names, each with its definition. */
  val registry: Map<String, Pair<Module, ModuleDefinitionData>> =
    moduleClasses.associate { cls ->
      val module = cls.getDeclaredConstructor().newInstance().also { it.appContext = this }
      val definition = module.definition().also { module.jsName = it.name }
      definition.name to (module to definition)
    }

  fun onDestroy() {
    registry.values.forEach { (_, definition) -> definition.onDestroy?.invoke() }
    modulesQueue.cancel()
  }
}
