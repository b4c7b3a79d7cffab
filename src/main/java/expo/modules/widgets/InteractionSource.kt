package expo.modules.widgets

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import expo.modules.widgets.notifications.ExpoWidgetsNotificationReceiver

/** What a button press in a rendered layout is sent to, with the extras its receiver reads. */
sealed class InteractionSource(
  private val name: String,
  private val notificationId: String?,
  private val action: String,
  private val receiver: Class<out BroadcastReceiver>,
) {
  class Notification(name: String, id: String) : InteractionSource(
    name, id, "expo.modules.widgets.ACTION_NOTIFICATION_INTERACTION", ExpoWidgetsNotificationReceiver::class.java
  )

  class Widget(name: String) : InteractionSource(
    name, null, ExpoWidgetsProvider.ACTION_WIDGET_INTERACTION, ExpoWidgetsProvider::class.java
  )

  /** What a press on the button [target] broadcasts. */
  fun pendingIntent(context: Context, target: String): PendingIntent {
    val intent = Intent(context, receiver).setAction(action)
      .putExtra("expo.modules.widgets.extra.SOURCE", name)
      .putExtra("expo.modules.widgets.extra.TARGET", target)
      .putExtra("expo.modules.widgets.extra.NOTIFICATION_ID", notificationId)
    // Extras don't tell pending intents apart: the request code does, one per button.
    return PendingIntent.getBroadcast(
      context,
      "$action:$name:$notificationId:$target".hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
