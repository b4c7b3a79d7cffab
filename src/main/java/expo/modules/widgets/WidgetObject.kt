package expo.modules.widgets

import android.content.Context

/** The home-screen widget [name]: its layout is kept, and its placed instances show it. */
class WidgetObject(private val context: Context, private val name: String, layout: String) {
  init {
    WidgetsStorage.setString(context, ExpoWidgetsProvider.layoutKey(name), layout)
  }

  fun updateSnapshot(props: Map<String, Any?>?) {
    WidgetsStorage.setString(context, ExpoWidgetsProvider.propsKey(name), props?.let(WidgetsJson::stringifyMap))
    reload()
  }

  fun reload() = ExpoWidgetsProvider.render(context, name)
}
