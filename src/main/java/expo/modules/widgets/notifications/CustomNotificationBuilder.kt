/*
 * Turns a notification's stored state and its rendered views into a platform Notification. build
 * copies the state's options onto a NotificationCompat builder and attaches the state's extras to
 * the posted notification. It resolves the channel, small icon and color through the private
 * helpers, each of which throws its own exception on bad input, so build either returns a complete
 * Notification or fails before anything is posted.
 */
package expo.modules.widgets.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import expo.modules.widgets.R
import io.github.syravel.peek.notification.PeekNotificationViews

internal object CustomNotificationBuilder {
  private const val DEFAULT_CHANNEL_ID = "expo_widgets_default"

  fun build(context: Context, state: CustomNotificationState, views: PeekNotificationViews): Notification {
    val options = state.options
    // The channel is resolved first, so an unknown channelId throws before any other option is
    // applied.
    val builder = NotificationCompat.Builder(context, channel(context, options.channelId))
      .setSmallIcon(smallIcon(context, options.smallIcon ?: "notification_icon"))
      .setContentTitle(options.title)
      .setContentText(options.text)
      .setOngoing(options.ongoing)
      .setAutoCancel(options.autoCancel)
      .setOnlyAlertOnce(options.alertOnlyOnce)
      .setCustomContentView(views.collapsed)
      .setCustomBigContentView(views.expanded)
      .setCustomHeadsUpContentView(views.headsUp)
      .addExtras(state.toExtras())
    // Optional settings are applied only when present; a null leaves the builder's default in
    // place.
    options.timeoutAfter?.let { builder.setTimeoutAfter(it) }
    options.color?.let { builder.setColor(color(it)) }
    options.url?.let {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      // The request code is the tag's hash, so each tag keeps its own PendingIntent, and
      // FLAG_UPDATE_CURRENT replaces the URL of that tag's earlier intent rather than another
      // notification's.
      builder.setContentIntent(PendingIntent.getActivity(context, state.tag.hashCode(), intent, flags))
    }
    return builder.build()
  }

  /** The channel [channelId], which must exist; without one, the default channel, made if new. */
  private fun channel(context: Context, channelId: String?): String {
    val manager = NotificationManagerCompat.from(context)
    if (channelId != null) {
      // Channels exist only from API 26, so below it any channelId is accepted without a check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
        throw MissingNotificationChannelException(channelId)
      }
      return channelId
    }
    val name = context.getString(R.string.expo_widgets_notification_channel_name)
    // With no channelId the default channel is created on every build; Android keeps an existing
    // channel with the same id.
    manager.createNotificationChannel(
      NotificationChannelCompat.Builder(DEFAULT_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(name).build()
    )
    return DEFAULT_CHANNEL_ID
  }

  /**
   * getIdentifier returns 0 when no drawable has that name, and takeIf turns that 0 into
   * SmallIconNotFoundException.
   */
  private fun smallIcon(context: Context, name: String): Int =
    context.resources.getIdentifier(name, "drawable", context.packageName).takeIf { it != 0 }
      ?: throw SmallIconNotFoundException(name)

  private fun color(value: String): Int {
    // Only #RRGGBB or #AARRGGBB pass, e.g. #FF8800; a color name such as red, which parseColor
    // would accept, throws instead.
    if (!value.matches(Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})"))) throw InvalidNotificationColorException(value)
    return Color.parseColor(value)
  }
}
