// Stand-in for React Native's ReactActivity: a plain Activity that hands its lifecycle to its delegate.
package com.facebook.react;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import javax.annotation.Nullable;

/**
 * Extends plain Activity in this stub, unlike React Native's ReactActivity, which extends
 * AppCompatActivity.
 */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  protected final ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mDelegate.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    if (!mDelegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
