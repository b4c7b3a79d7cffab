/*
 * Turns a CustomNotificationState into Peek notification views. It loads the layout string stored
 * under the state's name and evaluates it with the state's props and the widget environment into a
 * ReadableMap. It then converts the collapsed, expanded and headsUp sections into Peek roots, each
 * sized from one shared PeekNotificationSizes. Every root gets a Notification interaction source
 * carrying the name and id.
 */
package expo.modules.widgets.notifications

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import expo.modules.widgets.InteractionSource
import expo.modules.widgets.WidgetsStorage
import expo.modules.widgets.evaluateLayout
import expo.modules.widgets.getWidgetEnvironment
import expo.modules.widgets.toPeekRoot
import io.github.syravel.peek.emittables.peekEmittableNotificationViews
import io.github.syravel.peek.notification.PeekNotificationSizes
import io.github.syravel.peek.notification.PeekNotificationViews

internal object CustomNotificationRenderer {
  suspend fun render(context: Context, state: CustomNotificationState): PeekNotificationViews {
    // A missing or empty stored layout both throw, so callers of render must handle
    // CustomNotificationLayoutNotFoundException.
    val layout = WidgetsStorage.getString(
      context,
      "__expo_widgets_notification_${state.name}_layout"
    )
      ?.takeIf { it.isNotEmpty() }
      ?: throw CustomNotificationLayoutNotFoundException(state.name)
    val environment = getWidgetEnvironment(context)
    val content = evaluateLayout(context, layout, state.props, environment)
    val sizes = PeekNotificationSizes()
    val source = InteractionSource.Notification(state.name, state.id)
    // A layout without a "collapsed" section is used as the collapsed view itself
    val collapsed = section(content, "collapsed")
      ?.toPeekRoot(context, source, sizes.collapsed)
      ?: content.takeIf { it.hasKey("type") }
        ?.toPeekRoot(context, source, sizes.collapsed)
      ?: throw MissingCollapsedSectionException(state.name)

    return peekEmittableNotificationViews(
      context,
      collapsed = collapsed,
      expanded = section(content, "expanded")?.toPeekRoot(context, source, sizes.expanded),
      headsUp = section(content, "headsUp")?.toPeekRoot(context, source, sizes.headsUp),
      sizes = sizes,
    )
  }

  /**
   * Returns null unless the key holds a non-null map, so a key holding a string or an explicit
   * null counts as absent. In that case expanded and headsUp are left out, and collapsed falls
   * back to the whole content.
   */
  private fun section(content: ReadableMap, key: String): ReadableMap? =
    content.takeIf {
      it.hasKey(key) && !it.isNull(key) && it.getType(key) == ReadableType.Map
    }?.getMap(key)
}
