/*
 * A coded error for posting a custom notification to a channel that does not exist.
 */
package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

/**
 * The missing channel ID goes into the message, so the caller knows which channel to create.
 */
internal class MissingNotificationChannelException(channelId: String) :
  CodedException("The custom notification could not be posted because the notification channel '$channelId' does not exist. Create the channel first (for example with expo-notifications' setNotificationChannelAsync()) or omit `channelId` to use the default channel.")
