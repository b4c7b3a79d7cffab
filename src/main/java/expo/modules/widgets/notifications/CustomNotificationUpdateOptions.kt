/*
 * Holds a partial update for a custom notification: each of the ten fields wraps its value in
 * ValueOrUndefined, so a caller can tell "not supplied" (the Undefined default) apart from a
 * supplied value, and for the nullable fields also from an explicit null. The nested __Pika object
 * reads and writes those fields by a numeric index (0 to 9, in declaration order). It also keeps
 * one static descriptor that gives each property's name, annotations, full type and index, and
 * names __Pika as its accessor. getIntrospectionData hands that descriptor out, so a consumer
 * finds a property there and passes its index back to __Pika's get and set methods. Because of
 * this, the indexes in the descriptor and the branches of both `when` blocks must stay in step.
 */
package expo.modules.widgets.notifications

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord
import expo.modules.kotlin.types.ValueOrUndefined
import io.github.syravel.pika.PAnnotation
import io.github.syravel.pika.PFunction
import io.github.syravel.pika.PIntrospectionData
import io.github.syravel.pika.PIntrospectionProvider
import io.github.syravel.pika.PProperty
import io.github.syravel.pika.PPropertyAccessor
import io.github.syravel.pika.PTypeDescriptor
import io.github.syravel.pika.PTypeDescriptorRegistry
import io.github.syravel.pika.PVisibility

/**
 * Options for updating custom notifications.
 * Every field defaults to Undefined.
 */
@OptimizedRecord
data class CustomNotificationUpdateOptions(
  @Field
  var channelId: ValueOrUndefined<String?> = ValueOrUndefined.getUndefined(),

  @Field
  var title: ValueOrUndefined<String?> = ValueOrUndefined.getUndefined(),

  @Field
  var text: ValueOrUndefined<String?> = ValueOrUndefined.getUndefined(),

  @Field
  var ongoing: ValueOrUndefined<Boolean> = ValueOrUndefined.getUndefined(),

  @Field
  var autoCancel: ValueOrUndefined<Boolean> = ValueOrUndefined.getUndefined(),

  @Field
  var alertOnlyOnce: ValueOrUndefined<Boolean> = ValueOrUndefined.getUndefined(),

  @Field
  var timeoutAfter: ValueOrUndefined<Long?> = ValueOrUndefined.getUndefined(),

  @Field
  var url: ValueOrUndefined<String?> = ValueOrUndefined.getUndefined(),

  @Field
  var smallIcon: ValueOrUndefined<String?> = ValueOrUndefined.getUndefined(),

  @Field
  var color: ValueOrUndefined<String?> = ValueOrUndefined.getUndefined(),
) : Record, PIntrospectionProvider {

  /**
   * Returns the one descriptor stored in __Pika instead of building one per call, so every
   * instance reports the same metadata object.
   */
  override fun getIntrospectionData(): PIntrospectionData<*> {
    return __Pika.`__pika$IntrospectionData`
  }

  /**
   * Holds no state of its own and works on whatever instance is passed in, so this single object
   * can be the accessor for all ten properties of every instance.
   */
  object __Pika : PPropertyAccessor {
    /**
     * Reads the property whose index was given. The instance must be a
     * CustomNotificationUpdateOptions or the cast throws, and any index outside 0..9 throws
     * IndexOutOfBoundsException with the index as its message.
     */
    override fun `__pika$PropertyGet`(instance: Any?, index: Int): Any? {
      // Returns the wrapper itself, not the unwrapped value: index 6 yields the
      // ValueOrUndefined<Long?> for timeoutAfter, and that is the Undefined default when the field
      // was never set.
      return when (index) {
        // Index 0 is channelId because it is declared first; the descriptor gives channelId index
        // = 0 to match.
        0 -> (instance as CustomNotificationUpdateOptions).channelId
        1 -> (instance as CustomNotificationUpdateOptions).title
        2 -> (instance as CustomNotificationUpdateOptions).text
        3 -> (instance as CustomNotificationUpdateOptions).ongoing
        4 -> (instance as CustomNotificationUpdateOptions).autoCancel
        5 -> (instance as CustomNotificationUpdateOptions).alertOnlyOnce
        6 -> (instance as CustomNotificationUpdateOptions).timeoutAfter
        7 -> (instance as CustomNotificationUpdateOptions).url
        8 -> (instance as CustomNotificationUpdateOptions).smallIcon
        // Index 9 is the last valid index, so the descriptor must list exactly ten properties.
        9 -> (instance as CustomNotificationUpdateOptions).color
        else -> throw IndexOutOfBoundsException(index.toString())
      }
    }

    /**
     * The cast to a parameterised ValueOrUndefined cannot check its type argument at run time
     * because of erasure. So a wrapper that holds the wrong kind of value passes here and fails
     * only later, when its content is read as the declared type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun `__pika$PropertySet`(instance: Any?, index: Int, value: Any?) {
      // Writes the property whose index was given, replacing the whole wrapper; it uses the same
      // index mapping and throws the same exceptions as the getter. A null value fails the cast,
      // so to clear a field you pass an Undefined wrapper, not null.
      when (index) {
        // Storing a wrapper that holds null here records an explicit null for channelId, which
        // differs from leaving it Undefined.
        0 -> (instance as CustomNotificationUpdateOptions).channelId = value as ValueOrUndefined<String?>
        1 -> (instance as CustomNotificationUpdateOptions).title = value as ValueOrUndefined<String?>
        2 -> (instance as CustomNotificationUpdateOptions).text = value as ValueOrUndefined<String?>
        // The type argument is non-nullable Boolean, so ongoing, autoCancel and alertOnlyOnce can
        // be supplied or Undefined, but are not declared to hold an explicit null.
        3 -> (instance as CustomNotificationUpdateOptions).ongoing = value as ValueOrUndefined<Boolean>
        4 -> (instance as CustomNotificationUpdateOptions).autoCancel = value as ValueOrUndefined<Boolean>
        5 -> (instance as CustomNotificationUpdateOptions).alertOnlyOnce = value as ValueOrUndefined<Boolean>
        // timeoutAfter is the only Long field. Because of erasure, this cast would also accept a
        // wrapper holding an Int.
        6 -> (instance as CustomNotificationUpdateOptions).timeoutAfter = value as ValueOrUndefined<Long?>
        7 -> (instance as CustomNotificationUpdateOptions).url = value as ValueOrUndefined<String?>
        8 -> (instance as CustomNotificationUpdateOptions).smallIcon = value as ValueOrUndefined<String?>
        9 -> (instance as CustomNotificationUpdateOptions).color = value as ValueOrUndefined<String?>
        else -> throw IndexOutOfBoundsException(index.toString())
      }
    }

    @JvmField
    val `__pika$IntrospectionData`: PIntrospectionData<CustomNotificationUpdateOptions> = PIntrospectionData<CustomNotificationUpdateOptions>(clazz = CustomNotificationUpdateOptions::class.java, annotations = arrayOf(PAnnotation(annotationType = OptimizedRecord::class.java, data = mapOf())), declaredProperties = arrayOf(PProperty(name = "channelId", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.STRING_NULLABLE)), index = 0, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "title", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.STRING_NULLABLE)), index = 1, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "text", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.STRING_NULLABLE)), index = 2, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "ongoing", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.BOOLEAN)), index = 3, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "autoCancel", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.BOOLEAN)), index = 4, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "alertOnlyOnce", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.BOOLEAN)), index = 5, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "timeoutAfter", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.LONG_NULLABLE)), index = 6, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "url", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.STRING_NULLABLE)), index = 7, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "smallIcon", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.STRING_NULLABLE)), index = 8, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false), PProperty(name = "color", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(annotationType = Field::class.java, data = mapOf())), typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(clazz = ValueOrUndefined::class.java, isNullable = false, typeArguments = listOf<PTypeDescriptor>(PTypeDescriptorRegistry.STRING_NULLABLE)), index = 9, accessor = __Pika, isStatic = false, isLateinit = true, isInferClassRef = false)), declaredFunctions = arrayOf(PFunction(name = "component1", visibility = PVisibility.PUBLIC), PFunction(name = "component2", visibility = PVisibility.PUBLIC), PFunction(name = "component3", visibility = PVisibility.PUBLIC), PFunction(name = "component4", visibility = PVisibility.PUBLIC), PFunction(name = "component5", visibility = PVisibility.PUBLIC), PFunction(name = "component6", visibility = PVisibility.PUBLIC), PFunction(name = "component7", visibility = PVisibility.PUBLIC), PFunction(name = "component8", visibility = PVisibility.PUBLIC), PFunction(name = "component9", visibility = PVisibility.PUBLIC), PFunction(name = "component10", visibility = PVisibility.PUBLIC), PFunction(name = "copy", visibility = PVisibility.PUBLIC), PFunction(name = "toString", visibility = PVisibility.PUBLIC), PFunction(name = "hashCode", visibility = PVisibility.PUBLIC), PFunction(name = "equals", visibility = PVisibility.PUBLIC)))
  }
}
