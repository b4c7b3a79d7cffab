/*
 * Posts, updates and cancels custom notifications identified by a name and id, and runs the
 * operations on one notification one after another. Each post or update goes through inOrder,
 * which records the caller's job in pending under its key and waits for the jobs already recorded
 * there. The wrapped work then calls publish, which renders the views, builds the notification and
 * shows it while holding the pending lock. cancel stops the recorded jobs of a key and removes the
 * shown notification; cancelAll does this for every id of a name.
 */
package expo.modules.widgets.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import io.github.syravel.peek.notification.PeekNotificationViews
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.job

internal class CustomNotifications(
    private val render: suspend (Context, CustomNotificationState) -> PeekNotificationViews =
        CustomNotificationRenderer::render
) {
    /**
     * Maps each (name, id) pair to its queued or running jobs. Every access locks on this map, and
     * a key is removed once its set becomes empty.
     */
    internal val pending = mutableMapOf<Pair<String, String>, MutableSet<Job>>()

    suspend fun post(context: Context, state: CustomNotificationState) {
        inOrder(state.name, state.id) { publish(context, state, false) }
    }

    suspend fun update(
        context: Context,
        name: String,
        id: String,
        transform: (CustomNotificationState) -> CustomNotificationState?,
    ) = inOrder(name, id) {
        // Returns false without notifying when no stored state exists or when transform returns
        // null.
        val current = CustomNotificationState.find(context, name, id) ?: return@inOrder false
        val next = transform(current) ?: return@inOrder false
        publish(context, next, true)
    }

    fun cancel(context: Context, name: String, id: String) = synchronized(pending) {
        pending.remove(name to id)?.forEach {
            // Using the private subclass lets inOrder tell this cancellation apart from any other
            // cancellation.
            it.cancel(NotificationCancellation())
        }
        NotificationManagerCompat.from(context)
            .cancel(CustomNotificationState.tag(name, id), 0)
    }

    /**
     * Ids from stored state and from pending keys are merged into a set, so each id is cancelled
     * once. The nested cancel takes the same lock again, which works because synchronized is
     * reentrant.
     */
    fun cancelAll(context: Context, name: String) = synchronized(pending) {
        (CustomNotificationState.all(context)
            .filter { it.name == name }
            .map { it.id } + pending.keys
            .filter { it.first == name }
            .map { it.second })
            .toSet()
            .forEach { cancel(context, name, it) }
    }

    // With requireActive, the notification is only shown if its state still exists.
    internal suspend fun publish(
        context: Context,
        state: CustomNotificationState,
        requireActive: Boolean = false,
    ): Boolean {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) throw NotificationsDisabledException()
        val views = render(context, state)
        val notification = CustomNotificationBuilder.build(context, state, views)
        synchronized(pending) {
            // Checking inside the lock means a cancel made during rendering stops the notify.
            // Because cancel holds the same lock, it never runs in the middle of this step.
            coroutineContext.ensureActive()
            if (!requireActive || CustomNotificationState.find(context, state.name, state.id) != null) {
                manager.notify(state.tag, 0, notification)
                return true
            }
            return false
        }
    }

    // Runs block after all earlier operations on the same notification have finished.
    private suspend fun <T> inOrder(name: String, id: String, block: suspend () -> T): T {
        val key = name to id
        try {
            return coroutineScope {
                val job = coroutineContext.job
                val previous = synchronized(pending) {
                    // The snapshot is taken before this job is added, so the job waits only for
                    // earlier ones. For example, if job A is queued and B arrives, B gets [A].
                    pending.getOrPut(key) { mutableSetOf() }.toList().also {
                        pending.getValue(key).add(job)
                    }
                }
                try {
                    previous.joinAll()
                    // joinAll does not rethrow when an earlier job failed. This check stops the
                    // block only if this job was itself cancelled while it waited.
                    ensureActive()
                    block()
                } finally {
                    // Runs on success, failure or cancellation alike, so finished jobs never stay
                    // in pending.
                    synchronized(pending) {
                        pending[key]?.let {
                            it.remove(job)
                            if (it.isEmpty()) pending.remove(key)
                        }
                    }
                }
            }
        } catch (e: NotificationCancellation) {
            throw CustomNotificationCancelledException()
        }
    }

    private class NotificationCancellation : CancellationException()

    companion object {
        val shared = CustomNotifications()
    }
}
