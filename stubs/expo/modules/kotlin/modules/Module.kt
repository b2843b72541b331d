// Stand-in for the Expo module API (expo-modules-core), which runs only inside React Native's host.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

/** A native module; the host sets [appContext] before it calls the module's functions. */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

/**
 * What a module exposes to JavaScript, as the host records it: its name, its functions by name and
 * its destroy handler. Async functions settle the promise that the host hands in; a throw from a
 * body rejects it.
 */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var onDestroy: () -> Unit = {}
    private set

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) =
    async(name) { _, promise -> promise.resolve(body()) }

  // Generic, so that a lambda without parameters picks the form above.
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) =
    async(name) { args, promise -> promise.resolve(body(args[0] as P0)) }

  // JavaScript numbers arrive as doubles; the host converts them to the parameters' types.
  fun AsyncFunction(name: String, body: (String, Int, Double, Int, Promise) -> Unit) =
    async(name) { args, promise ->
      body(args[0] as String, (args[1] as Number).toInt(), (args[2] as Number).toDouble(), (args[3] as Number).toInt(), promise)
    }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  private fun async(name: String, call: (List<Any?>, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise ->
      try {
        call(args, promise)
      } catch (e: Throwable) {
        // Every throw rejects as ERR_UNEXPECTED and the promise settles before call returns; the
        // Expo host runs async functions off the JavaScript thread and keeps a CodedException's
        // own code.
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
  }
}
