// Stand-in for Expo's coded exceptions.
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  /** ERR_ and the class name less "Exception", in upper snake case, as Expo derives it. */
  open val code: String
    get() = "ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
}

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost")
}
