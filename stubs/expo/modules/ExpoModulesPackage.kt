// Stand-in for Expo's ExpoModulesPackage: the React package that hosts the Expo modules of
// ExpoModulesPackageList in one AppContext.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ExpoModulesHost(AppContext(reactContext, ExpoModulesPackageList.getModulesList())))
}

/** The native module through which JS reaches the Expo modules. */
class ExpoModulesHost(val appContext: AppContext) : NativeModule {
  override fun getName() = NAME

  override fun invalidate() = appContext.onDestroy()

  companion object {
    const val NAME = "NativeUnimoduleProxy"
  }
}
