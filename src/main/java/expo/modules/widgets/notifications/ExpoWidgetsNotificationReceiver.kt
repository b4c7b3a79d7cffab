package expo.modules.widgets.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import expo.modules.widgets.WidgetsEvents
import expo.modules.widgets.WidgetsStorage
import expo.modules.widgets.evaluateWidgetButtonPress
import expo.modules.widgets.getWidgetEnvironment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives `expo.modules.widgets.ACTION_NOTIFICATION_INTERACTION` when the user presses a
 * button on a custom notification's layout. The button press is evaluated against the
 * notification's stored layout, and the returned props are used to **re-post the
 * notification** on the same ID, so the rendered content reflects the new state. Returning
 * `null` (no layout, or no result from the evaluation) leaves the notification untouched.
 *
 * The re-render runs on a background coroutine (the [goAsync] pending result keeps the
 * broadcast alive until it's done); afterwards the interaction is emitted through
 * [WidgetsEvents.sendUserInteraction].
 */
class ExpoWidgetsNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "expo.modules.widgets.ACTION_NOTIFICATION_INTERACTION") return
    // A broadcast missing any extra is dropped before goAsync(), so no pending result is left
    // open.
    val name = intent.getStringExtra("expo.modules.widgets.extra.SOURCE") ?: return
    val target = intent.getStringExtra("expo.modules.widgets.extra.TARGET") ?: return
    val notificationId = intent.getStringExtra("expo.modules.widgets.extra.NOTIFICATION_ID") ?: return
    // goAsync() must be called inside onReceive; the finally block below always calls finish(), so
    // the broadcast is released even when re-rendering fails.
    val pendingResult = goAsync()
    scope.launch {
      try {
        rerenderAfterPress(context.applicationContext, name, notificationId, target)
        // Sent only after the re-render attempt; ordinary failures are logged there, so the event
        // still goes out.
        WidgetsEvents.sendUserInteraction(name, target, notificationId)
      } finally {
        pendingResult.finish()
      }
    }
  }

  private suspend fun rerenderAfterPress(context: Context, name: String, notificationId: String, target: String) {
    try {
      // The layout is read at press time; `update()` throws when the notification has
      // since been cancelled, which is treated as a valid skip.
      CustomNotifications.shared.update(context, name, notificationId) { active ->
        val layout = WidgetsStorage.getString(context, "__expo_widgets_notification_${name}_layout")
          ?.takeIf { it.isNotEmpty() }
          ?: return@update null
        // Adding the pressed target last replaces any "target" key the environment already has.
        val env = getWidgetEnvironment(context) + ("target" to target)
        // Returned props are merged over the current ones, new keys winning; null current props
        // count as empty.
        evaluateWidgetButtonPress(context, layout, active.props, env)
          ?.let { active.copy(props = active.props.orEmpty() + it) }
      }
    } catch (exception: CancellationException) {
      // Rethrown so coroutine cancellation is not swallowed by the Throwable branch below.
      throw exception
    } catch (exception: CustomNotificationCancelledException) {
      // Cancelled while the interaction was in flight — nothing to do.
    } catch (exception: Throwable) {
      Log.e(
        TAG,
        "Custom notification '$notificationId' of '$name' could not be re-posted after a button press.",
        exception
      )
    }
  }

  private companion object {
    const val TAG = "ExpoWidgets"

    /**
     * Shared across receiver instances; SupervisorJob keeps one failed launch from cancelling the
     * scope for later presses.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineName("expo.widgets.NotificationReceiverScope"))
  }
}
