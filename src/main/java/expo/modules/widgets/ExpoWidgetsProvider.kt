package expo.modules.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.github.syravel.peek.emittables.toRemoteViews

/**
 * The home-screen widget named first in `expo_widgets_names`: its placed instances show the stored
 * layout with the stored props. A press on one of its buttons stores the props the button's
 * `onPress` returns, re-renders and tells the observer.
 */
class ExpoWidgetsProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
    render(context, widgetName(context))

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_WIDGET_INTERACTION) return super.onReceive(context, intent)
    val name = intent.getStringExtra("expo.modules.widgets.extra.SOURCE") ?: return
    val target = intent.getStringExtra("expo.modules.widgets.extra.TARGET") ?: return
    val layout = WidgetsStorage.getString(context, layoutKey(name)) ?: return
    val props = props(context, name)
    evaluateWidgetButtonPress(context, layout, props, getWidgetEnvironment(context) + ("target" to target))?.let {
      WidgetsStorage.setString(context, propsKey(name), WidgetsJson.stringifyMap(props.orEmpty() + it))
    }
    render(context, name)
    WidgetsEvents.sendUserInteraction(name, target, null)
  }

  companion object {
    const val ACTION_WIDGET_INTERACTION = "expo.modules.widgets.ACTION_WIDGET_INTERACTION"

    fun layoutKey(name: String) = "__expo_widgets_${name}_layout"

    fun propsKey(name: String) = "__expo_widgets_${name}_props"

    private fun widgetName(context: Context) = context.resources.getStringArray(R.array.expo_widgets_names)[0]

    private fun props(context: Context, name: String) =
      WidgetsStorage.getString(context, propsKey(name))?.let(WidgetsJson::parseMap)

    /** Re-renders the placed instances of the widget [name]; nothing while it has no layout. */
    fun render(context: Context, name: String) {
      if (name != widgetName(context)) return
      val layout = WidgetsStorage.getString(context, layoutKey(name)) ?: return
      val root = evaluateLayout(context, layout, props(context, name), getWidgetEnvironment(context))
        .toPeekRoot(context, InteractionSource.Widget(name), null)
      val manager = AppWidgetManager.getInstance(context)
      manager.updateAppWidget(
        manager.getAppWidgetIds(ComponentName(context, ExpoWidgetsProvider::class.java)),
        root.toRemoteViews(context)
      )
    }
  }
}
