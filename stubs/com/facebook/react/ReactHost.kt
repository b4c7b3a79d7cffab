// Stand-in for React Native's ReactHost: it holds the React context and the native modules of the packages.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  /** Hands the press to JS; false when JS leaves it alone (no BackHandler in this stand-in). */
  fun onBackPressed(): Boolean

  fun destroy()
}
