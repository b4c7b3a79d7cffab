/*
 * Lists the React packages the app registers. getPackages builds a new mutable list on each call,
 * holding a fresh Expo modules package and a fresh cookie manager package, so a caller can add to
 * it.
 */
package com.facebook.react;

import android.app.Application;
import com.lorrivel.reactnativecookiemanager.CookieManagerPackage;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/** The React packages of this app, as autolinking generates them. */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ExpoModulesPackage(),
      new CookieManagerPackage()
    ));
  }
}
