// Stand-in for Expo's type converters: a JS value (String, Double, Boolean, Map, List, ByteArray, null)
// to the type a function declares.
package expo.modules.kotlin.types

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import io.github.syravel.pika.PIntrospectionProvider
import io.github.syravel.pika.PTypeDescriptor
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KType
import kotlin.reflect.javaType

/**
 * This stub handles only numbers, Records and values already of the target type. List and map
 * elements pass through unconverted, and enums and other types that Expo converts throw here.
 */
object JSTypeConverter {
  @OptIn(ExperimentalStdlibApi::class)
  fun convert(value: Any?, type: KType): Any? {
    if (value == null && !type.isMarkedNullable && type.classifier != ValueOrUndefined::class) {
      throw CodedException("Cannot assign null to the non-nullable type $type")
    }
    return convert(value, type.javaType)
  }

  fun convert(value: Any?, type: Type): Any? {
    val t = if (type is WildcardType) type.upperBounds[0] else type
    val raw = ((t as? ParameterizedType)?.rawType ?: t) as? Class<*> ?: return value
    if (raw == ValueOrUndefined::class.java) {
      // Here every value, null included, becomes a Value; this path never yields Undefined.
      return ValueOrUndefined.Value(convert(value, (t as ParameterizedType).actualTypeArguments[0]))
    }
    if (value == null) return null
    val boxed = raw.kotlin.javaObjectType
    return when {
      value is Number && boxed == Integer::class.java -> value.toInt()
      value is Number && boxed == java.lang.Long::class.java -> value.toLong()
      value is Number && boxed == java.lang.Double::class.java -> value.toDouble()
      value is Number && boxed == java.lang.Float::class.java -> value.toFloat()
      value is Map<*, *> && Record::class.java.isAssignableFrom(raw) -> toRecord(raw, value)
      boxed.isInstance(value) -> value
      else -> throw CodedException("Cannot convert '$value' to ${t.typeName}")
    }
  }

  /** A JS object to a Record: each @Field from its key; an absent key leaves the field's default. */
  private fun toRecord(cls: Class<*>, map: Map<*, *>): Any {
    val record = cls.getDeclaredConstructor().newInstance()
    if (record is PIntrospectionProvider) {
      // A record that offers pika introspection is filled through its property setter.
      record.getIntrospectionData().declaredProperties
        .filter { p -> p.annotations.any { it.annotationType == Field::class.java } && map.containsKey(p.name) }
        .forEach { it.accessor.`__pika$PropertySet`(record, it.index, convert(map[it.name], it.typeDescriptor)) }
      return record
    }
    cls.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && map.containsKey(it.name) }.forEach {
      it.isAccessible = true
      it.set(record, convert(map[it.name], it.genericType))
    }
    return record
  }

  private fun convert(value: Any?, type: PTypeDescriptor): Any? =
    if (type.clazz == ValueOrUndefined::class.java) ValueOrUndefined.Value(convert(value, type.typeArguments[0]))
    else convert(value, type.clazz)
}
