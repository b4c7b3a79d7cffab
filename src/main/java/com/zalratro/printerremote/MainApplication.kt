/*
 * Sets up the React Native host for the app process. On start it sets the release level, loads
 * React Native, then notifies the Expo lifecycle dispatcher. Later configuration changes go to the
 * same dispatcher. The host is built lazily from the package list.
 */
package com.zalratro.printerremote

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * Built once, on the first read of reactHost, rather than when the application object is
   * constructed.
   */
  private val reactHostDelegate: ReactHost by lazy {
    createReactHost(this)
  }

  override val reactHost: ReactHost
    get() = reactHostDelegate

  private fun createReactHost(application: MainApplication): ReactHost {
    val packages = PackageList(application).packages
    return ExpoReactHostFactory.getDefaultReactHost(
      context = application.applicationContext,
      packageList = packages
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercased is "STABLE", so valueOf normally yields STABLE; the catch falls back to
    // that same level.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
