/*
 * Gives handles to the notifications of one layout name. Construction stores the layout under a
 * key built from the name, replacing any earlier layout for that name. Every handle is rebuilt
 * from stored state, so get returns null and active omits a notification once its state is gone.
 */
package expo.modules.widgets.notifications

import android.content.Context
import expo.modules.widgets.WidgetsStorage

/** Posts and finds the custom notifications of the layout [name], which it keeps. */
class CustomNotificationFactory(private val context: Context, private val name: String, layout: String) {
  init {
    WidgetsStorage.setString(context, "__expo_widgets_notification_${name}_layout", layout)
  }

  suspend fun post(id: String, props: Map<String, Any?>?, options: CustomNotificationOptions): CustomNotification {
    CustomNotifications.shared.post(context, CustomNotificationState(name, id, props, options))
    return CustomNotification(context, name, id)
  }

  fun get(id: String): CustomNotification? =
    CustomNotificationState.find(context, name, id)?.let { CustomNotification(context, name, id) }

  val active: List<CustomNotification>
    get() = CustomNotificationState.all(context).filter { it.name == name }.map { CustomNotification(context, name, it.id) }

  fun cancelAll() = CustomNotifications.shared.cancelAll(context, name)
}
