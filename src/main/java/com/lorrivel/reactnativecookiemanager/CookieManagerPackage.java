/*
 * Registers the cookie module with React. createNativeModules returns an unmodifiable one-element
 * list holding a new CookieManagerModule for the given context.
 */
package com.lorrivel.reactnativecookiemanager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.Collections;
import java.util.List;

/** The React package that creates the CookieManager module. */
public class CookieManagerPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new CookieManagerModule(reactContext));
  }
}
