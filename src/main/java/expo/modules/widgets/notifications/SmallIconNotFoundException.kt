/*
 * A coded error for a `smallIcon` drawable name that is missing from the app's resources.
 */
package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

internal class SmallIconNotFoundException(name: String) :
  CodedException("The drawable '$name' passed as `smallIcon` was not found in the app's resources. Add it to the app's res/drawable directory or omit `smallIcon` to use the default icon.")
