// Stand-ins for React Native's readable and writable maps and arrays, backed by plain Java collections.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

/**
 * Anything not null, Boolean, Number, String or a map counts as Array here, where React Native's
 * JavaOnlyMap.getType throws.
 */
private fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is Map<*, *>, is ReadableMap -> ReadableType.Map
  else -> ReadableType.Array
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): ReadableMap? =
  value as? ReadableMap ?: (value as Map<String, Any?>?)?.let { JavaOnlyMap.from(it) }

private fun asArray(value: Any?): ReadableArray? =
  value as? ReadableArray ?: (value as List<*>?)?.let { JavaOnlyArray.from(it) }

/** The value as JS sees it: maps and arrays as plain Java collections. */
private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  is Map<*, *> -> value.mapValues { plain(it.value) }
  is List<*> -> value.map(::plain)
  else -> value
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getType(name: String): ReadableType
  fun getString(name: String): String?
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
  fun size(): Int
  fun getMap(index: Int): ReadableMap?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getType(name: String) = typeOf(values[name])
  override fun getString(name: String) = values[name] as String?
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  /**
   * Wraps a stored plain Map here; React Native's JavaOnlyMap casts the stored value to
   * ReadableMap instead.
   */
  override fun getMap(name: String) = asMap(values[name])
  override fun getArray(name: String) = asArray(values[name])
  /**
   * Converts nested maps and arrays too, where React Native's JavaOnlyMap.toHashMap copies only
   * the top level.
   */
  override fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { plain(it.value) }

  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }

  companion object {
    @JvmStatic
    fun from(map: Map<String, Any?>): JavaOnlyMap = JavaOnlyMap().apply { values.putAll(map) }
  }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun getMap(index: Int) = asMap(values[index])
  override fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList(), ::plain)

  override fun pushMap(map: ReadableMap?) { values.add(map) }

  companion object {
    @JvmStatic
    fun from(list: List<*>): JavaOnlyArray = JavaOnlyArray().apply { values.addAll(list) }
  }
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}
