/*
 * Forwards each interaction map unchanged as an onExpoWidgetsUserInteraction event through the
 * held module.
 */
package expo.modules.widgets

internal class UserInteractionListener(private val module: WidgetsModule) :
  (Map<String, Any?>) -> Unit {

  override fun invoke(event: Map<String, Any?>) {
    module.sendEvent("onExpoWidgetsUserInteraction", event)
  }
}
