package expo.modules.widgets

import android.content.Context
import android.content.res.Configuration
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.mozilla.javascript.Context as JSContext

/** What a layout gets as its environment: the colour scheme the device shows. */
fun getWidgetEnvironment(context: Context): Map<String, Any?> {
  val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
  return mapOf("colorScheme" to if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light")
}

/** Runs the layout, the source of a function `(props, environment) => tree`; gives the tree. */
@Suppress("UNUSED_PARAMETER")
fun evaluateLayout(context: Context, layout: String, props: Map<String, Any?>?, environment: Map<String, Any?>): ReadableMap =
  JavaOnlyMap.from(WidgetsJson.parseMap(run(layout, props, environment, "JSON.stringify(tree)")!!))

/**
 * Runs the layout with `environment.target` set and calls the `onPress` of the Button with that
 * target; gives the props it returns, or null when there is no such button or it returns nothing.
 */
@Suppress("UNUSED_PARAMETER")
fun evaluateWidgetButtonPress(
  context: Context,
  layout: String,
  props: Map<String, Any?>?,
  environment: Map<String, Any?>,
): Map<String, Any?>? =
  run(layout, props, environment, "(function (b) { return b && b.props.onPress ? JSON.stringify(b.props.onPress()) : null; })(find(tree))")
    ?.let(WidgetsJson::parseMap)

/** Evaluates [result], a JS expression over `tree` (what the layout returned) and `find`, in Rhino. */
private fun run(layout: String, props: Map<String, Any?>?, environment: Map<String, Any?>, result: String): String? {
  val source = """
    (function (layout, props, environment) {
      function find(node) {
        if (!node || typeof node != 'object') return null;
        if (node.type == 'Button' && node.props && node.props.target == environment.target) return node;
        for (var key in node) {
          var found = find(node[key]);
          if (found) return found;
        }
        return null;
      }
      var tree = layout(props, environment);
      return $result;
    })(($layout), ${props?.let(WidgetsJson::stringifyMap)}, ${WidgetsJson.stringifyMap(environment)})
  """
  val cx = JSContext.enter()
  try {
    cx.languageVersion = JSContext.VERSION_ES6
    cx.isInterpretedMode = true
    return (cx.evaluateString(cx.initSafeStandardObjects(), source, "layout", 1, null) as? CharSequence)?.toString()
  } finally {
    JSContext.exit()
  }
}
