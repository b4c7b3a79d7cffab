package expo.modules.widgets

import expo.modules.widgets.notifications.CustomNotificationCreationException

class NotificationConstructor : (Array<out Any?>) -> Any {
  /**
   * Arguments are ignored; every call throws, so nothing is ever returned.
   */
  override fun invoke(args: Array<out Any?>): Any {
    // Notifications cannot be created through this constructor.
    throw CustomNotificationCreationException()
  }
}
