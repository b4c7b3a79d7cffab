// Stand-in for React Native's ReactActivityDelegate: starts the host and shows the root view of the main component.
package com.facebook.react;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import javax.annotation.Nullable;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    String mainComponentName = getMainComponentName();
    if (mainComponentName != null) {
      ReactRootView rootView = new ReactRootView(mActivity);
      rootView.startReactApplication(getReactHost(), mainComponentName);
      mActivity.setContentView(rootView);
    }
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  /**
   * Does nothing in this stub, unlike React Native, whose delegate passes the new configuration on
   * to React.
   */
  public void onConfigurationChanged(Configuration newConfig) {}

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }
}
