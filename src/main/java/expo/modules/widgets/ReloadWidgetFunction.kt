/*
 * Casts the first argument to WidgetObject, reloads it, and returns Unit.
 */
package expo.modules.widgets

class ReloadWidgetFunction : (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any {
    val widget = args[0] as WidgetObject
    widget.reload()
    return Unit
  }
}
