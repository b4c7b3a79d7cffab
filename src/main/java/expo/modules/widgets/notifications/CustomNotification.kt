package expo.modules.widgets.notifications

import android.content.Context

/** A posted custom notification; its props and options are read from the posted one. */
class CustomNotification internal constructor(
  private val context: Context,
  private val name: String,
  val id: String,
) {
  /** Null once the notification is gone. */
  val props: Map<String, Any?>?
    get() = CustomNotificationState.find(context, name, id)?.props

  /** Re-posts with [props] and [options] merged over the current options; nothing once it is gone. */
  suspend fun update(props: Map<String, Any?>?, options: CustomNotificationUpdateOptions) {
    CustomNotifications.shared.update(context, name, id) { it.copy(props = props, options = it.options.merge(options)) }
  }

  fun cancel() = CustomNotifications.shared.cancel(context, name, id)
}
