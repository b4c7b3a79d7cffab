/*
 * Passes the second argument, an optional map, to updateSnapshot on the first argument, a
 * WidgetObject.
 */
package expo.modules.widgets

class UpdateSnapshotFunction : (Array<out Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>): Any {
    val data = args[1] as Map<String, Any?>?
    (args[0] as WidgetObject).updateSnapshot(data)
    return Unit
  }
}
