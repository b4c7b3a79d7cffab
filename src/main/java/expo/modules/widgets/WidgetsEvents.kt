package expo.modules.widgets

/** Hands button presses of widgets and notifications to the one observer, while there is one. */
object WidgetsEvents {
  @Volatile
  private var listener: ((Map<String, Any?>) -> Unit)? = null

  fun startObservingUserInteractions(listener: (Map<String, Any?>) -> Unit) {
    this.listener = listener
  }

  fun stopObservingUserInteractions() {
    listener = null
  }

  /** The button [target] of the widget or notification layout [name] was pressed. */
  fun sendUserInteraction(name: String, target: String, notificationId: String?) {
    listener?.invoke(mapOf("name" to name, "target" to target, "notificationId" to notificationId))
  }
}
