package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when no layout is stored under the notification's name.
 */
internal class CustomNotificationLayoutNotFoundException(name: String) :
  CodedException("No layout is stored for the custom notification '$name'. Create a CustomNotificationFactory with its layout before posting.")
