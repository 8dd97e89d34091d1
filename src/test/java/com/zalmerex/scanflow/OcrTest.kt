/*
 * Covers text recognition in two steps. TextLayoutToTextConverter turns hOCR markup into plain
 * text, a confidence and a word count, and TextLayout survives a Parcel round trip. A full
 * ScanFlowViewModel run imports a rendered image, processes it, recognises the text and builds the
 * PDF. That second test runs its calls inside runBlocking and collects every progress step
 * reported while the result is prepared.
 */
package com.zalmerex.scanflow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Parcel
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.zalmerex.core.TextLayout
import com.zalmerex.core.TextLayoutToTextConverter
import com.zalmerex.core.writeJpeg
import com.zalmerex.scanflow.ResultPreparation.Progress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun convertsHocrToTextConfidenceAndWordCount() {
        val hocr = """
            <div class='ocr_page' id='page_1' title='image "p.png"; bbox 0 0 600 200; ppageno 0'>
             <span class='ocr_line' id='line_1_1' title="bbox 10 10 300 50">
              <span class='ocrx_word' id='word_1_1' title='bbox 10 10 120 50; x_wconf 90'>Fish</span>
              <span class='ocrx_word' id='word_1_2' title='bbox 130 10 300 50; x_wconf 80'><strong>&amp;</strong></span>
             </span>
             <span class='ocr_line' id='line_1_2' title="bbox 10 60 300 100">
              <span class='ocrx_word' id='word_1_3' title='bbox 10 60 300 100; x_wconf 61'>chips</span>
             </span>
            </div>
        """.trimIndent()
        val layout = TextLayout(hocr)
        // Words are joined by spaces and lines by a newline, and the inner strong tag is dropped
        // with &amp; decoded to an ampersand. The confidence is the mean of x_wconf, (90 + 80 +
        // 61) / 3 = 77, and the word count is 3.
        assertEquals(TextLayoutToTextConverter.Result("Fish &\nchips", 77, 3), TextLayoutToTextConverter().convert(layout))
        // Markup with no ocr_page, ocr_line or ocrx_word elements is rejected with
        // InvalidHocrError.
        assertThrows(TextLayoutToTextConverter.InvalidHocrError::class.java) {
            TextLayoutToTextConverter().convert(TextLayout("<p>Fish and chips</p>"))
        }

        // setDataPosition(0) rewinds the parcel so it is read from the start.
        val parcel = Parcel.obtain().apply { writeParcelable(layout, 0); setDataPosition(0) }
        // Equality after reading back shows that every field compared by equals is written to the
        // parcel.
        assertEquals(layout, parcel.readParcelable(TextLayout::class.java.classLoader, TextLayout::class.java))
    }

    @Test
    fun recognisesPrintedWordsIntoTheResultAndItsPdf() = runBlocking {
        val printed = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawText("INVOICE PAID", 80f, 240f, Paint().apply { textSize = 120f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true })
            }
        }
        val configuration = ScanFlowConfiguration(
            defaultFilter = ScanFlowConfiguration.Filter.NONE,
            ocrConfiguration = OcrConfiguration(listOf("eng")),
            outputDirectory = folder.newFolder(),
        )
        val viewModel = ScanFlowViewModel(RuntimeEnvironment.getApplication(), configuration)
        // The page is imported from the JPEG, processed with the NONE filter, and then added to
        // the view model's pages, in that order.
        viewModel.addPage(viewModel.processPage(viewModel.importPageFromFile(printed.writeJpeg(folder.newFile("printed.jpg")))))

        val progress = mutableListOf<Progress>()
        val result = viewModel.prepareResult { progress += it }
        // Every Progress entry is reported exactly once, in declaration order.
        assertEquals(Progress.entries, progress)
        // The bold 120-pixel text, recognised with the eng model, must match exactly.
        assertEquals("INVOICE PAID", result.scans.single().ocrText)
        // The PDF carries the recognised words as extractable text, so PDFTextStripper finds them.
        PDDocument.load(result.multiPageDocument).use { document ->
            assertTrue(PDFTextStripper().getText(document).contains("INVOICE PAID"))
        }
    }
}
