/*
 * Unpacks the positional arguments factory, string, nullable map and options in that order, then
 * suspends on post.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory
import expo.modules.widgets.notifications.CustomNotificationOptions
import kotlinx.coroutines.CoroutineScope

/** Proxy for calling [CustomNotificationFactory.post]. */
class CoroutinePostBody : suspend (CoroutineScope, Array<Any?>) -> Any? {
  /**
   * A null at index 1 or 3 throws, since those casts are non-nullable.
   */
  override suspend fun invoke(scope: CoroutineScope, os: Array<Any?>) = (os[0] as CustomNotificationFactory).post(os[1] as String, os[2] as Map<String, Any?>?, os[3] as CustomNotificationOptions)
}
