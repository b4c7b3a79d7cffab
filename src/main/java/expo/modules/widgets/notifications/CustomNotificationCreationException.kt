package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when JS constructs a CustomNotification itself.
 */
internal class CustomNotificationCreationException :
  CodedException("A CustomNotification cannot be constructed. Use CustomNotificationFactory.post() to get one.")
