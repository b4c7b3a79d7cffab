// Stand-in for Expo's ApplicationLifecycleDispatcher: keeps what the application told it, where Expo's
// application lifecycle listeners would read it.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  var createdApplication: Application? = null
    private set

  @JvmStatic
  var configuration: Configuration? = null
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
