/*
 * Opens local PDF files with Android's PdfRenderer, rasterizes single pages into PNG files in the
 * app cache, and closes renderers or deletes images on request from JavaScript. Every call that
 * touches renderers runs under one lock, so openOrGet, renderPageLocked and closeDoc never
 * interleave. The openDocs map holds at most two documents, and one is evicted before a third
 * opens. renderPage returns a PNG file URI that releasePage later accepts for deletion, but only
 * if the file sits directly in the page cache folder.
 */
package expo.modules.cepepdfrenderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max
import kotlin.math.sqrt

class CepePdfRendererModule : Module() {

  private data class OpenDoc(
    val descriptor: ParcelFileDescriptor,
    val renderer: PdfRenderer,
  )

  // Open renderers keyed by URI; at most two are kept open at a time.
  private val openDocs = ConcurrentHashMap<String, OpenDoc>()
  private val lock = Any()

  override fun definition() = ModuleDefinition {
    Name("CepePdfRenderer")

    Function("isAvailable") {
      true
    }

    AsyncFunction("getPageCount") { uri: String ->
      synchronized(lock) {
        openOrGet(uri).renderer.pageCount
      }
    }

    AsyncFunction("renderPage") { uri: String, pageIndex: Int, scale: Double, maxEdge: Int, promise: Promise ->
      try {
        val result = synchronized(lock) {
          renderPageLocked(uri, pageIndex, scale, maxEdge)
        }
        // The promise is settled outside the lock, and any failure, including a bad page index or
        // a missing file, becomes an ERR_PDF_RENDER rejection.
        promise.resolve(result)
      } catch (e: Throwable) {
        promise.reject("ERR_PDF_RENDER", e.message ?: "Failed to render PDF page", e)
      }
    }

    AsyncFunction("releasePage") { uri: String ->
      // Deletes the rendered page image; returns whether a file was removed.
      val f = fileFromUri(uri)?.takeIf { isRenderedPage(it) }
      // Yields false when the URI is not a rendered page or the file is already gone.
      f?.let { if (it.exists()) it.delete() else false } ?: false
    }

    AsyncFunction("closeDocument") { uri: String ->
      synchronized(lock) { closeDoc(uri) }
      true
    }

    AsyncFunction("closeAll") {
      synchronized(lock) {
        for (uri in openDocs.keys.toList()) closeDoc(uri)
      }
      true
    }

    OnDestroy {
      synchronized(lock) {
        for (uri in openDocs.keys.toList()) closeDoc(uri)
      }
    }
  }

  private fun openOrGet(uri: String): OpenDoc {
    openDocs[uri]?.let { return it }
    // Close one if we're at the cap.
    if (openDocs.size >= 2) {
      // ConcurrentHashMap iterates in hash order, so the evicted document is not necessarily the
      // oldest or least used.
      val victim = openDocs.keys.firstOrNull()
      if (victim != null) closeDoc(victim)
    }
    // Used when fileFromUri fails to parse the string.
    val file = fileFromUri(uri) ?: File(uri.removePrefix("file://"))
    require(file.exists()) { "PDF file not found: $uri" }
    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // If PdfRenderer rejects the file, the descriptor is closed before rethrowing so no open
    // handle is left behind.
    val renderer = try {
      PdfRenderer(pfd)
    } catch (e: Throwable) {
      pfd.close()
      throw e
    }
    val doc = OpenDoc(pfd, renderer)
    openDocs[uri] = doc
    return doc
  }

  private fun closeDoc(uri: String) {
    // Removing first makes repeat closes no-ops, and close errors are swallowed so the entry is
    // dropped regardless.
    val doc = openDocs.remove(uri) ?: return
    runCatching { doc.renderer.close() }
    runCatching { doc.descriptor.close() }
  }

  private fun renderPageLocked(uri: String, pageIndex: Int, scale: Double, maxEdge: Int): Map<String, Any?> {
    val doc = openOrGet(uri)
    val count = doc.renderer.pageCount
    require(pageIndex in 0 until count) { "Page index $pageIndex out of range 0..${count - 1}" }

    doc.renderer.openPage(pageIndex).use { page ->
      val effMax = if (maxEdge <= 0) 2048 else maxEdge
      // The negated test also maps NaN to 1.0.
      val effScale = if (!(scale > 0.0)) 1.0 else scale

      var targetW = (page.width * effScale).toInt().coerceAtLeast(1)
      var targetH = (page.height * effScale).toInt().coerceAtLeast(1)

      val longest = max(targetW, targetH)
      // Example: a 500x2000-point page at scale 2 is 1000x4000; with maxEdge 2000, shrink is 0.5,
      // giving 500x2000.
      if (longest > effMax) {
        val shrink = effMax.toDouble() / longest
        targetW = (targetW * shrink).toInt().coerceAtLeast(1)
        targetH = (targetH * shrink).toInt().coerceAtLeast(1)
      }
      // Cap total pixels too.
      val maxPixels = 8_000_000L
      val pixels = targetW.toLong() * targetH
      // Example: 4000x4000 is 16M pixels, so shrink is sqrt(0.5), about 0.707, giving 2828x2828,
      // just under 8M.
      if (pixels > maxPixels) {
        val shrink = sqrt(maxPixels.toDouble() / pixels)
        targetW = (targetW * shrink).toInt().coerceAtLeast(1)
        targetH = (targetH * shrink).toInt().coerceAtLeast(1)
      }

      val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
      // Fill white before render.
      bitmap.eraseColor(Color.WHITE)
      page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

      val outDir = File(reactContext.cacheDir, "cepe-pdf-pages").apply { mkdirs() }
      // Rendering the same page of the same URI at the same size overwrites one file.
      val outFile = File(outDir, "p_${uri.hashCode()}_${pageIndex}_${targetW}x${targetH}.png")
      FileOutputStream(outFile).use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
      }
      // Frees the pixel memory now, since only the file is returned.
      bitmap.recycle()

      return mapOf(
        "width" to targetW,
        "height" to targetH,
        "uri" to Uri.fromFile(outFile).toString(),
        "pageIndex" to pageIndex,
        "pageCount" to count,
      )
    }
  }

  private fun isRenderedPage(file: File): Boolean {
    return runCatching {
      val base = File(reactContext.cacheDir, "cepe-pdf-pages").canonicalFile
      // Canonical paths resolve ".." and symlinks, so only a file whose parent is exactly the
      // cache folder passes; any I/O error gives false.
      file.canonicalFile.parentFile == base
    }.getOrDefault(false)
  }

  private fun fileFromUri(uri: String): File? {
    return try {
      when {
        uri.startsWith("file://") -> Uri.parse(uri).path?.let { File(it) }
        uri.startsWith("/") -> File(uri)
        else -> Uri.parse(uri).path?.let { File(it) } ?: File(uri)
      }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Throws ReactContextLost once the React context is gone.
   */
  private val reactContext: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
}
