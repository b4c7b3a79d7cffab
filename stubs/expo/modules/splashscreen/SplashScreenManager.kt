// Stand-in for Expo's SplashScreenManager: registering swaps the splash theme for the app theme that
// follows it, as the splash screen does once it is installed.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    val appTheme = activity.resources.getIdentifier("AppTheme", "style", activity.packageName)
    if (appTheme != 0) activity.setTheme(appTheme)
  }
}
