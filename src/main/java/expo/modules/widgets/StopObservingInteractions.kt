/*
 * Singleton callback that stops WidgetsEvents observing user interactions when invoked.
 */
package expo.modules.widgets

internal object StopObservingInteractions : () -> Unit {

  override fun invoke() {
    WidgetsEvents.stopObservingUserInteractions()
  }
}
