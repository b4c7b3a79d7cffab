package expo.modules.widgets

class UpdateSnapshotFunction : (Array<out Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>): Any {
    val widget = args[0]
    // Null passes this cast; key and value types go unchecked at runtime.
    val data = args[1] as Map<String, Any?>?
    (widget as WidgetObject).updateSnapshot(data)
    return Unit
  }
}
