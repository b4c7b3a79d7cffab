// Stand-in for React Native's ReactContextBaseJavaModule: a module with its context and, for a spec that
// emits events, the emitter callback the host hands it.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext mReactApplicationContext;
  protected @Nullable CxxCallbackImpl mEventEmitterCallback;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  public void setEventEmitterCallback(CxxCallbackImpl eventEmitterCallback) {
    mEventEmitterCallback = eventEmitterCallback;
  }

  @Override
  public void invalidate() {}
}
