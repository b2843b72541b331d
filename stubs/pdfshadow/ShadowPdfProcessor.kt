// Stand-in for the device's pdfium engine: Robolectric has no native PDF code, so this shadow of
// Android's hidden PdfProcessor (which PdfRenderer hands all its work to) hands it on to Apache PDFBox.
package pdfshadow

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
  private var document: PDDocument? = null

  /** Loads the document from the descriptor; a file that is not a PDF throws IOException. */
  @Implementation
  fun create(descriptor: ParcelFileDescriptor, params: LoadParams?) {
    // The stream is left open: closing it would close the descriptor that PdfRenderer owns.
    document = Loader.loadPDF(FileInputStream(descriptor.fileDescriptor).readAllBytes())
  }

  @Implementation
  fun getNumPages(): Int = document!!.numberOfPages

  @Implementation
  fun getPageWidth(pageIndex: Int): Int = pageSize(pageIndex).first

  @Implementation
  fun getPageHeight(pageIndex: Int): Int = pageSize(pageIndex).second

  @Implementation
  fun retainPage(pageIndex: Int) {}

  @Implementation
  fun releasePage(pageIndex: Int) {}

  /** Draws the page so that it fills the bitmap, over the bitmap's current pixels. */
  @Implementation
  fun renderPage(pageIndex: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrint: Boolean) {
    // clip, transform, params and forPrint are never read, and the page is stretched over the
    // whole bitmap, whereas Android's PdfRenderer draws through the given transform into the clip
    // and uses the render mode.
    val width = bitmap.width
    val height = bitmap.height
    val (pageWidth, pageHeight) = pageSize(pageIndex)
    // PDFBox clears its area with the background colour first, so the page goes to a transparent layer.
    val layer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val layerGraphics = layer.createGraphics()
    layerGraphics.background = Color(0, true)
    PDFRenderer(document).renderPageToGraphics(pageIndex, layerGraphics, width.toFloat() / pageWidth, height.toFloat() / pageHeight)
    layerGraphics.dispose()

    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    val imageGraphics = image.createGraphics()
    imageGraphics.drawImage(layer, 0, 0, null)
    imageGraphics.dispose()
    image.getRGB(0, 0, width, height, pixels, 0, width)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
  }

  @Implementation
  fun ensurePdfDestroyed() {
    document?.close()
    document = null
  }

  // The size in points that the page shows, turned as its rotation says.
  private fun pageSize(pageIndex: Int): Pair<Int, Int> {
    val page = document!!.getPage(pageIndex)
    val box = page.cropBox
    return if (page.rotation % 180 == 0) box.width.toInt() to box.height.toInt() else box.height.toInt() to box.width.toInt()
  }
}
