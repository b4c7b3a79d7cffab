// Stand-in for pika, the introspection library whose generated data some records carry (not served
// by any registry): the types that data is written with, and the property setter Expo fills it through.
package io.github.syravel.pika

enum class PVisibility { PUBLIC }

class PAnnotation(val annotationType: Class<*>, data: Map<String, Any?>)

class PFunction(name: String, visibility: PVisibility)

class PTypeDescriptor(val clazz: Class<*>, isNullable: Boolean, val typeArguments: List<PTypeDescriptor>)

object PTypeDescriptorRegistry {
  val STRING_NULLABLE = PTypeDescriptor(String::class.java, true, emptyList())
  val BOOLEAN = PTypeDescriptor(Boolean::class.javaObjectType, false, emptyList())
  val LONG_NULLABLE = PTypeDescriptor(Long::class.javaObjectType, true, emptyList())

  fun getOrCreateParameterized(clazz: Class<*>, isNullable: Boolean, typeArguments: List<PTypeDescriptor>) =
    PTypeDescriptor(clazz, isNullable, typeArguments)
}

interface PPropertyAccessor {
  fun `__pika$PropertyGet`(instance: Any?, index: Int): Any?

  fun `__pika$PropertySet`(instance: Any?, index: Int, value: Any?)
}

class PProperty(
  val name: String,
  visibility: PVisibility,
  val annotations: Array<PAnnotation>,
  val typeDescriptor: PTypeDescriptor,
  val index: Int,
  val accessor: PPropertyAccessor,
  isStatic: Boolean,
  isLateinit: Boolean,
  isInferClassRef: Boolean,
)

class PIntrospectionData<T>(
  clazz: Class<T>,
  annotations: Array<PAnnotation>,
  val declaredProperties: Array<PProperty>,
  declaredFunctions: Array<PFunction>,
)

interface PIntrospectionProvider {
  fun getIntrospectionData(): PIntrospectionData<*>
}
