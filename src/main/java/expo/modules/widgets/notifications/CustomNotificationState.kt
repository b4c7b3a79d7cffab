/*
 * Round-trips a custom notification's name, id, props and options through Notification extras, and
 * identifies the notification by a tag built from name and id. toExtras writes the bundle that
 * fromNotification reads back. all and find query the system's active notifications, match them by
 * tag, and rebuild states from their extras.
 */
package expo.modules.widgets.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.service.notification.StatusBarNotification
import expo.modules.widgets.WidgetsJson

internal data class CustomNotificationState(
  val name: String,
  val id: String,
  val props: Map<String, Any?>?,
  val options: CustomNotificationOptions,
) {
  val tag: String
    get() = Companion.tag(name, id)

  fun toExtras(): Bundle = Bundle().apply {
    putString(EXTRA_NAME, name)
    putString(EXTRA_ID, id)
    props?.let { putString(EXTRA_PROPS, WidgetsJson.stringifyMap(it)) }
    putBundle(EXTRA_OPTIONS, options.toBundle())
  }

  companion object {
    private const val EXTRA_NAME = "expo.modules.widgets.notification.NAME"
    private const val EXTRA_ID = "expo.modules.widgets.notification.ID"
    private const val EXTRA_PROPS = "expo.modules.widgets.notification.PROPS"
    private const val EXTRA_OPTIONS = "expo.modules.widgets.notification.OPTIONS"
    private const val TAG_PREFIX = "expo_widgets_notification:"

    /**
     * Uri.encode escapes ':' (as %3A), so the separator stays unambiguous. For example, name "a:b"
     * with id "c" gives the prefix followed by "a%3Ab:c", which can't collide with name "a" and id
     * "b:c".
     */
    fun tag(name: String, id: String): String =
      "$TAG_PREFIX${Uri.encode(name)}:${Uri.encode(id)}"

    fun fromNotification(notification: Notification): CustomNotificationState? {
      val extras = notification.extras ?: return null
      val name = extras.getString(EXTRA_NAME) ?: return null
      val id = extras.getString(EXTRA_ID) ?: return null
      // Props JSON that fails to parse gives null props instead of dropping the whole
      // notification.
      val props = extras.getString(EXTRA_PROPS)?.let { runCatching { WidgetsJson.parseMap(it) }.getOrNull() }
      val options = extras.getBundle(EXTRA_OPTIONS)?.let(CustomNotificationOptions::fromBundle)
        ?: CustomNotificationOptions()
      return CustomNotificationState(name, id, props, options)
    }

    /**
     * Notifications whose tag has the prefix but whose extras lack a name or id are skipped by
     * mapNotNull.
     */
    fun all(context: Context): List<CustomNotificationState> =
      context.activeStatusBarNotifications()
        .filter { it.tag?.startsWith(TAG_PREFIX) == true }
        .mapNotNull { fromNotification(it.notification) }

    fun find(context: Context, name: String, id: String): CustomNotificationState? {
      val tag = tag(name, id)
      return context.activeStatusBarNotifications()
        .firstOrNull { it.tag == tag }
        ?.let { fromNotification(it.notification) }
    }

    /**
     * Any exception while reading activeNotifications gives an empty array, so all then returns an
     * empty list and find returns null.
     */
    private fun Context.activeStatusBarNotifications(): Array<StatusBarNotification> =
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).runCatching {
        activeNotifications
      }.getOrDefault(emptyArray())
  }
}
