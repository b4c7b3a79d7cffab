/*
 * Takes the factory at index 0 and the string key at index 1, then returns get's result.
 */
package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationFactory

/** Proxy for calling `get` method. */
class GetNotificationBody : (Array<Any?>) -> Any? {
  override fun invoke(os: Array<Any?>) = (os[0] as CustomNotificationFactory).get(os[1] as String)
}
