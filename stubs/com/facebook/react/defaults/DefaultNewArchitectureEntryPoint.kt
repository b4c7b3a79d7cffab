// Stand-in for React Native's DefaultNewArchitectureEntryPoint.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.EXPERIMENTAL

  /**
   * Fixed true here; React Native's follows load().
   */
  @JvmStatic
  val fabricEnabled: Boolean
    get() = true
}
