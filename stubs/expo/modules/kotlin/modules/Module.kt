// Stand-in for Expo's Module and its definition DSL (the members this app's modules call).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionWithPromiseComponent
import expo.modules.kotlin.functions.BaseFunction
import expo.modules.kotlin.functions.SyncFunctionComponent
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** The JS name of the module, once its definition is read. */
  internal var jsName: String? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.reactContext?.emit(jsName ?: return, name, body)
  }
}

class ClassDefinitionData(
  val name: String,
  val ownerClass: Class<*>?,
  val constructor: BaseFunction?,
  val functions: Map<String, BaseFunction>,
  val properties: Map<String, BaseFunction>,
)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, BaseFunction>,
  val classes: Map<String, ClassDefinitionData>,
  val eventNames: List<String>,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

open class ObjectDefinitionBuilder {
  val functions = LinkedHashMap<String, BaseFunction>()

  fun add(function: BaseFunction) {
    functions[function.name] = function
  }

  /**
   * This stub has only the no-argument and one-argument Function overloads, and AsyncFunction only
   * with three arguments plus a Promise; Expo defines many more arities.
   */
  @Suppress("FunctionName")
  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(SyncFunctionComponent(name, emptyArray()) { body() })

  @Suppress("FunctionName")
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(SyncFunctionComponent(name, arrayOf(typeOf<P0>())) { body(it[0] as P0) })

  /** An async function whose last parameter is the Promise it settles. */
  @Suppress("FunctionName")
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3 : Promise> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(
    AsyncFunctionWithPromiseComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { args, promise ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, promise as P3)
    }
  )
}

class ClassDefinitionBuilder(private val name: String, private val ownerType: KType?) : ObjectDefinitionBuilder() {
  var constructor: BaseFunction? = null
  val properties = LinkedHashMap<String, BaseFunction>()

  fun build() = ClassDefinitionData(name, (ownerType?.classifier as? kotlin.reflect.KClass<*>)?.java, constructor, functions, properties)
}

class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  private var name: String? = null
  private val classes = LinkedHashMap<String, ClassDefinitionData>()
  private val eventNames = ArrayList<String>()
  private var onStartObserving: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  @Suppress("FunctionName")
  fun Name(name: String) {
    this.name = name
  }

  @Suppress("FunctionName")
  fun Class(name: String, ownerType: KType? = null, block: ClassDefinitionBuilder.() -> Unit) {
    classes[name] = ClassDefinitionBuilder(name, ownerType).apply(block).build()
  }

  @Suppress("FunctionName")
  fun Events(vararg names: String) {
    eventNames.addAll(names)
  }

  @Suppress("FunctionName")
  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  @Suppress("FunctionName")
  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  @Suppress("FunctionName")
  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /**
   * A missing Name throws here, whereas Expo's builder falls back to the module class's simple
   * name.
   */
  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "A module definition needs a Name" },
    functions, classes, eventNames, onStartObserving, onStopObserving, onDestroy,
  )
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
