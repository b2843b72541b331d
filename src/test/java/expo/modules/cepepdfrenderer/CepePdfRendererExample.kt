/*
 * Drives the module as the app's JavaScript would and prints each call with how its promise
 * settled. run starts the module, then for each PDF named in the pdf property it asks for the page
 * count, renders every page, releases the rendered images by their uri and closes the document,
 * and ends with closeAll and the destroy handler. Each call goes through ModuleDefinition.call,
 * which hands a fresh JsPromise to the async function of that name and returns it already settled,
 * so show can read its value at once.
 */
package expo.modules.cepepdfrenderer

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinition
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the Expo host's part, and no more: creates the module, calls its functions by name as the
 * app's JavaScript would, and prints one line a call. Start it with
 * `mvn -B test -Dtest=CepePdfRendererExample -Dpdf=first.pdf,second.pdf` (optionally `-Dscale=2 -DmaxEdge=1024`).
 */
@RunWith(RobolectricTestRunner::class)
class CepePdfRendererExample {
  @Test
  fun run() {
    val definition = startModule()
    println("isAvailable() -> ${definition.functions.getValue("isAvailable")(emptyList())}")
    val scale = System.getProperty("scale", "1").toDouble()
    val maxEdge = System.getProperty("maxEdge", "0").toInt()
    for (path in System.getProperty("pdf", "").split(',').filter { it.isNotBlank() }) {
      // A rejected count leaves value null, so the cast gives null and the loop moves to the next
      // path without rendering it.
      val count = show("getPageCount($path)", definition.call("getPageCount", path)) as? Int ?: continue
      // Pages whose render was rejected give no uri and are dropped, so only images that were
      // written get released.
      val uris = (0 until count).mapNotNull { i ->
        val page = show("renderPage($path, $i, $scale, $maxEdge)", definition.call("renderPage", path, i, scale, maxEdge))
        (page as? Map<*, *>)?.get("uri")
      }
      uris.forEach { show("releasePage($it)", definition.call("releasePage", it)) }
      show("closeDocument($path)", definition.call("closeDocument", path))
    }
    show("closeAll()", definition.call("closeAll"))
    definition.onDestroy()
    println("OnDestroy")
  }

  // Prints the call and how its promise settled; gives back the resolved value.
  private fun show(call: String, promise: JsPromise): Any? {
    println("$call $promise")
    return promise.value
  }
}

/** Creates the module as the host does, with the application's Context, and takes its definition. */
fun startModule(): ModuleDefinition =
  CepePdfRendererModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }.definition()

/** Calls an async function by name with the JavaScript's arguments; the promise is settled on return. */
fun ModuleDefinition.call(name: String, vararg args: Any?) =
  JsPromise().also { asyncFunctions.getValue(name)(args.toList(), it) }

class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString() = if (code != null) "rejected $code: $message" else "-> $value"
}
