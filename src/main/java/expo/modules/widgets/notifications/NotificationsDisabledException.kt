/*
 * A coded error for a custom notification that cannot be posted because notifications are disabled
 * for the app.
 */
package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

/**
 * It takes no arguments, and its message lists the fixes: the plugin flag, the runtime permission
 * and the settings check.
 */
internal class NotificationsDisabledException :
  CodedException("The custom notification could not be posted because notifications are disabled for this app. Set `enablePushNotifications: true` in the expo-widgets config plugin to add the POST_NOTIFICATIONS permission, request it at runtime (for example with expo-notifications' requestPermissionsAsync()), and check the app's notification settings.")
