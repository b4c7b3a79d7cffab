package expo.modules.widgets

import com.google.gson.GsonBuilder

/** Props as JSON: numbers read back as Double, as JS gives them. */
object WidgetsJson {
  private val gson = GsonBuilder().serializeNulls().create()

  fun stringifyMap(map: Map<String, Any?>): String = gson.toJson(map)

  @Suppress("UNCHECKED_CAST")
  fun parseMap(json: String): Map<String, Any?> = gson.fromJson(json, Map::class.java) as Map<String, Any?>
}
