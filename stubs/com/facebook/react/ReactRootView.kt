// Stand-in for React Native's root view: it stands where the JS component `jsModuleName` renders.
package com.facebook.react

import android.content.Context
import android.widget.FrameLayout

class ReactRootView(context: Context) : FrameLayout(context) {
  var jsModuleName: String? = null
    private set

  fun startReactApplication(host: ReactHost, moduleName: String) {
    host.start()
    jsModuleName = moduleName
  }
}
