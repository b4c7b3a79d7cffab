package expo.modules.widgets

/** Stops observing user interactions when the module is destroyed. */
class OnDestroyStopObserving : () -> Unit {
  override fun invoke() {
    // Same global stop as StopObservingInteractions; either one ends all observation.
    WidgetsEvents.stopObservingUserInteractions()
  }
}
