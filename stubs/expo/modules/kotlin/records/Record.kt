// Stand-ins for Expo's records: a JS object converts to a Record by its @Field properties.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
