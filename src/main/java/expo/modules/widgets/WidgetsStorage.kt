package expo.modules.widgets

import android.content.Context

/** Layouts and props, kept in the app's shared preferences. */
object WidgetsStorage {
  private fun preferences(context: Context) = context.getSharedPreferences("expo_widgets", Context.MODE_PRIVATE)

  fun getString(context: Context, key: String): String? = preferences(context).getString(key, null)

  fun setString(context: Context, key: String, value: String?) =
    preferences(context).edit().putString(key, value).apply()
}
