/*
 * Checks the module's JavaScript functions end to end under Robolectric, on PDFs that PDFBox
 * writes into a temporary folder. Calls go through call, whose promise is settled on return, so
 * value holds a resolved result and code a rejection. pdf puts known colours at known places so
 * that pixels can be checked, and several tests delete files after a call to tell whether the
 * module reads them again or answers from a document it holds open.
 */
package expo.modules.cepepdfrenderer

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CepePdfRendererModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private val definition by lazy { startModule() }

  // A PDF with a page for each width and height given: a red lower left quarter, blue text at the top.
  private fun pdf(vararg sizes: Int): String {
    val file = folder.newFile()
    PDDocument().use { doc ->
      for (i in sizes.indices step 2) {
        val (width, height) = sizes[i].toFloat() to sizes[i + 1].toFloat()
        val page = PDPage(PDRectangle(width, height)).also(doc::addPage)
        PDPageContentStream(doc, page).use {
          it.setNonStrokingColor(java.awt.Color.RED)
          it.addRect(0f, 0f, width / 2, height / 2)
          it.fill()
          it.beginText()
          it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 40f)
          it.setNonStrokingColor(java.awt.Color.BLUE)
          // PDF y counts up from the bottom, so the baseline sits 50 points below the top edge.
          it.newLineAtOffset(10f, height - 50f)
          it.showText("Page")
          it.endText()
        }
      }
      doc.save(file)
    }
    return file.path
  }

  private fun render(path: String, pageIndex: Int, scale: Double, maxEdge: Int) =
    definition.call("renderPage", path, pageIndex, scale, maxEdge).value as Map<*, *>

  @Test
  fun isAvailable() = assertEquals(true, definition.functions.getValue("isAvailable")(emptyList()))

  @Test
  fun getPageCountOpensPathsAndFileUris() {
    val path = pdf(600, 800, 300, 200, 612, 792)
    assertEquals(3, definition.call("getPageCount", path).value)
    assertEquals(3, definition.call("getPageCount", "file://$path").value)
  }

  @Test
  fun missingFilesFilesThatAreNotPdfsAndPagesOutOfRangeAreRejected() {
    val notPdf = folder.newFile().apply { writeText("not a pdf") }.path
    for (path in listOf("${folder.root}/missing.pdf", notPdf)) {
      assertNotNull(definition.call("getPageCount", path).code)
      assertEquals("ERR_PDF_RENDER", definition.call("renderPage", path, 0, 1.0, 0).code)
    }
    val path = pdf(600, 800)
    for (pageIndex in listOf(-1, 1)) assertEquals("ERR_PDF_RENDER", definition.call("renderPage", path, pageIndex, 1.0, 0).code)
  }

  @Test
  fun renderPageDrawsThePageOnWhiteIntoThePageCache() {
    val page = render(pdf(600, 800, 300, 200), 1, 2.0, 0)
    // Page 1 is 300 by 200 points, so scale 2 gives 600 by 400 pixels.
    assertEquals(listOf(600, 400, 1, 2), listOf(page["width"], page["height"], page["pageIndex"], page["pageCount"]))
    val file = File(Uri.parse(page["uri"] as String).path!!)
    assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "cepe-pdf-pages"), file.parentFile)
    val bitmap = BitmapFactory.decodeFile(file.path)
    // Bitmap y counts down, so (100, 350) lies in the red lower left quarter, 300 by 200 pixels at
    // this size, and (500, 50) in the empty upper right, which shows the white fill.
    assertEquals(Color.RED, bitmap.getPixel(100, 350))
    assertEquals(Color.WHITE, bitmap.getPixel(500, 50))
    assertTrue((20 until 200).any { x -> (20 until 100).any { y -> bitmap.getPixel(x, y) == Color.BLUE } })
  }

  @Test
  fun renderPageCapsTheEdgeAndThePixelsAndTakesABadScaleAsOne() {
    val path = pdf(600, 800, 4000, 4000)
    fun size(pageIndex: Int, scale: Double, maxEdge: Int) = render(path, pageIndex, scale, maxEdge).let { it["width"] to it["height"] }
    // At scale 4 page 0 would be 2400 by 3200; with maxEdge 0 the longer edge comes out at 2048,
    // and 1536 by 2048 keeps the 3:4 shape.
    assertEquals(1536 to 2048, size(0, 4.0, 0))
    assertEquals(300 to 400, size(0, 1.0, 400))
    // 4000 by 4000 fits maxEdge 5000 but is 16,000,000 pixels; 2828 by 2828 is 7,997,584, just
    // under 8,000,000.
    assertEquals(2828 to 2828, size(1, 1.0, 5000))
    // Each bad scale renders at 1, the page's own 600 by 800 points.
    for (scale in listOf(0.0, -1.0, Double.NaN)) assertEquals(600 to 800, size(0, scale, 0))
  }

  @Test
  fun releasePageDeletesOnlyRenderedPages() {
    val uri = render(pdf(600, 800), 0, 1.0, 0)["uri"]
    val file = File(Uri.parse(uri as String).path!!)
    assertEquals(true, definition.call("releasePage", uri).value)
    assertFalse(file.exists())
    assertEquals(false, definition.call("releasePage", uri).value)
    // A file one folder up, named through .., must survive: releasePage answers false for it.
    val outside = File(file.parentFile, "../outside.png").apply { writeText("kept") }
    assertEquals(false, definition.call("releasePage", outside.path).value)
    assertTrue(outside.exists())
  }

  @Test
  fun closedDocumentsAreOpenedAgainOnTheirNextUse() {
    val (closed, open) = pdf(600, 800) to pdf(600, 800)
    definition.call("getPageCount", closed)
    definition.call("getPageCount", open)
    assertEquals(true, definition.call("closeDocument", closed).value)
    // With both files gone, the closed document must be read from disk again and fails, while the
    // open one still answers.
    File(closed).delete()
    File(open).delete()
    assertNotNull(definition.call("getPageCount", closed).code)
    assertEquals(1, definition.call("getPageCount", open).value)
  }

  @Test
  fun closeAllAndOnDestroyCloseEveryDocument() {
    for (close in listOf({ assertEquals(true, definition.call("closeAll").value) }, { definition.onDestroy() })) {
      val paths = listOf(pdf(600, 800), pdf(600, 800))
      paths.forEach { definition.call("getPageCount", it) }
      close()
      paths.forEach { File(it).delete() }
      paths.forEach { assertNotNull(definition.call("getPageCount", it).code) }
    }
  }
}
