/*
 * A coded error for a `color` string that is invalid; the rejected value appears in its message.
 */
package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

internal class InvalidNotificationColorException(color: String) :
  CodedException("The value '$color' passed as `color` is not a valid color. Use the #RRGGBB or #AARRGGBB format.")
