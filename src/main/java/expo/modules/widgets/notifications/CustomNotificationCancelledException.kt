package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when the notification is cancelled while an operation on it waits or runs.
 */
internal class CustomNotificationCancelledException :
  CodedException("The custom notification was cancelled before the operation finished.")
