/*
 * A coded error for a custom notification layout with no `collapsed` section, the one section that
 * is required.
 */
package expo.modules.widgets.notifications

import expo.modules.kotlin.exception.CodedException

internal class MissingCollapsedSectionException(name: String) :
  CodedException("The layout of the custom notification '$name' returned no `collapsed` section. Return `{ collapsed: <element> }` from the layout function; `expanded` and `headsUp` are optional.")
