/*
 * Checks the app's startup under Robolectric. The application must load React Native at the stable
 * release level and pass its creation and configuration changes to Expo's lifecycle dispatcher.
 * MainActivity must show a ReactRootView for "main" over the themed background and register
 * exactly four Expo modules. Back-press handling differs on each side of API 31.
 */
package com.zalratro.printerremote

import android.content.res.Configuration
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesHost
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun applicationLoadsReactNativeAtStableAndTellsExpo() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)

    // A copy of the current configuration in landscape; the dispatcher must receive this same
    // object, not an equal one.
    val config = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun activityShowsMainAndCreatesTheNativeModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("main", root.jsModuleName)

    val typed = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
    // A default of 0 would show up as a mismatch if the theme set no windowBackground color.
    assertEquals(activity.getColor(R.color.activityBackground), typed.getColor(0, 0))
    typed.recycle()

    val context = (activity.application as MainApplication).reactHost.currentReactContext!!
    val expo = context.getNativeModule(ExpoModulesHost.NAME) as ExpoModulesHost
    // The registry must hold exactly these four modules, no more.
    assertEquals(setOf("LauncherIcon", "NativeDigest", "TcpProbe", "ExpoWidgets"), expo.appContext.registry.keys)
    assertSame(activity, context.currentActivity)
  }

  @Test
  fun backPressMovesARootTaskBackBeforeSAndRunsTheDefaultFromS() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // SDK_INT is forced to API 30 to take the pre-S path and restored in finally, so later
      // activities and tests see the runner's own level.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      root.onBackPressed()
      // On a task root before S, back does not finish the activity.
      assertFalse(root.isFinishing)
      val child = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(child).setIsTaskRoot(false)
      child.onBackPressed()
      // An activity that is not a task root does finish.
      assertTrue(child.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    // At the runner's level, which this test needs to be S or later, back finishes even a task
    // root.
    assertTrue(activity.isFinishing)
  }
}
