/*
 * Declares the JavaScript-facing contract of a React Native cookie module registered as
 * "CookieManager", which is usable as a TurboModule or a bridge module. Concrete subclasses supply
 * every operation; most report results or errors back through their Promise argument.
 * Cookie-change events reach JavaScript only through emitOnCookieChange.
 */
package com.lorrivel.reactnativecookiemanager;

import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeCookieManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CookieManager";

  public NativeCookieManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Copying the inherited emitter callback into a local makes the null check and the invoke use
   * the same reference. When no emitter has been attached, the event is silently dropped.
   */
  protected final void emitOnCookieChange(ReadableMap event) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onCookieChange", event);
    }
  }

  @ReactMethod
  public abstract void clearAll(@Nullable Boolean useWebKit, Promise promise);

  @ReactMethod
  public abstract void clearByName(String url, String name, @Nullable Boolean useWebKit, Promise promise);

  /**
   * Both flags are primitive booleans here, so callers must pass them, unlike the methods taking a
   * nullable Boolean.
   */
  @ReactMethod
  public abstract void removeSessionCookies(boolean useWebKit, boolean iosBelowLabNext, Promise promise);

  @ReactMethod
  public abstract void flush(Promise promise);

  @ReactMethod
  public abstract void getCookies(String url, @Nullable Boolean useWebKit, Promise promise);

  @ReactMethod
  public abstract void getCookieHeader(String url, @Nullable Boolean useWebKit, Promise promise);

  /**
   * Takes no Promise, so JavaScript gets no completion or failure signal.
   */
  @ReactMethod
  public abstract void startCookieChangeObserving();

  @ReactMethod
  public abstract void stopCookieChangeObserving();

  @ReactMethod
  public abstract void setCookie(String url, ReadableMap cookie, boolean useWebKit, boolean iosBelowLabNext, Promise promise);

  @ReactMethod
  public abstract void getAllAsArray(@Nullable Boolean useWebKit, Promise promise);

  @ReactMethod
  public abstract void getAsArray(String url, @Nullable Boolean useWebKit, Promise promise);

  @ReactMethod
  public abstract void getAll(@Nullable Boolean useWebKit, Promise promise);

  @ReactMethod
  public abstract void clearAllStores(Promise promise);

  @ReactMethod
  public abstract void getFromResponse(String urlString, Promise promise);

  @ReactMethod
  public abstract void setFromResponse(String url, String cookie, Promise promise);
}
