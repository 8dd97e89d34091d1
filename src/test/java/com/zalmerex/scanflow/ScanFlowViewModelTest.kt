/*
 * Drives ScanFlowViewModel without any screen under Robolectric, each view model writing into its
 * own temporary folder. One test takes three synthetic sheets through import, detection,
 * processing, reordering, deletion, reprocessing and result preparation, checking the images and
 * the PDF written. The other checks the camera page limit and the orders that reorderPages
 * refuses.
 */
package com.zalmerex.scanflow

import android.graphics.BitmapFactory
import android.graphics.Color
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.zalmerex.core.LicenseException
import com.zalmerex.core.ZalmeRex
import com.zalmerex.core.sheetFrame
import com.zalmerex.core.writeJpeg
import com.zalmerex.scanflow.ResultPreparation.Progress
import com.zalmerex.scanflow.ScanFlowConfiguration.Filter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ScanFlowViewModelTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * copy swaps in a fresh temporary output folder, so no two view models share files.
     */
    private fun viewModel(configuration: ScanFlowConfiguration) =
        ScanFlowViewModel(RuntimeEnvironment.getApplication(), configuration.copy(outputDirectory = folder.newFolder()))

    @Test
    fun importsDetectsProcessesAndPreparesTheDocument() = runBlocking {
        // No licence key exists; the flow is driven through its view model behind the check.
        assertThrows(LicenseException::class.java) { ZalmeRex.checkInitialization() }
        val viewModel = viewModel(ScanFlowConfiguration(defaultFilter = Filter.BLACK_AND_WHITE))
        viewModel.createOutputDirectoryIfNeeded()

        val pages = List(3) { index ->
            val imported = viewModel.importPageFromFile(sheetFrame().writeJpeg(folder.newFile("photo$index.jpg")))
            val (detected, detection) = viewModel.prepareCropValidation(imported)
            assertFalse(detection!!.quadrangle.isEmpty)
            viewModel.processPage(detected).also(viewModel::addPage)
        }
        BitmapFactory.decodeFile(pages[0].enhancedImage!!.path).let { enhanced ->
            // Cropped to the sheet, and the cream paper turned to plain white.
            assertEquals(200f, enhanced.width.toFloat(), 8f)
            // OR-ing 0x030303 sets the two low bits of each colour channel, so channels from 252
            // to 255 pass as white: 0xFC becomes 0xFF, while 251 (0xFB) would not.
            assertEquals(Color.WHITE, enhanced.getPixel(20, 20) or 0x030303)
        }

        assertTrue(viewModel.reorderPages(pages.reversed().map { it.id }))
        // After the reverse the order is pages 2, 1, 0, so deleting index 0 removes pages[2] and,
        // as checked next, its original file.
        assertTrue(viewModel.deletePageAt(0))
        assertFalse(pages[2].originalImage.exists())
        // The first page is now pages[1]. It is reprocessed with no filter and with curvature
        // correction on, which leaves the paper's blue channel below 235 at (20, 20).
        val recoloured = viewModel.processPage(
            viewModel.pages.value[0].copy(filter = Filter.NONE, curvatureCorrectionMode = ScanFlowConfiguration.CurvatureCorrectionMode.ENABLED)
        )
        assertTrue(Color.blue(BitmapFactory.decodeFile(recoloured.enhancedImage!!.path).getPixel(20, 20)) < 235)
        assertTrue(viewModel.updatePage(recoloured))
        // updatePage puts the new version where the page with the same id stood.
        assertEquals(listOf(recoloured, pages[0]), viewModel.pages.value)

        val progress = mutableListOf<Progress>()
        val result = viewModel.prepareResult { progress += it }
        // Each stage is reported once, in this order.
        assertEquals(listOf(Progress.PROCESSING, Progress.GENERATING_DOCUMENT), progress)
        assertEquals(listOf(pages[1].originalImage, pages[0].originalImage), result.scans.map { it.originalImage })
        assertTrue(result.scans.all { it.enhancedImage.parentFile == pages[0].originalImage.parentFile && it.ocrText == null })
        PDDocument.load(result.multiPageDocument).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun cameraPageLimitAndReorderRules() {
        val page = { Page(folder.newFile()) }
        val single = viewModel(ScanFlowConfiguration(multiPage = false))
        // A single-page flow allows one camera page and then no more.
        assertTrue(single.canAddPageFromCamera())
        single.addPage(page())
        assertFalse(single.canAddPageFromCamera())
        assertFalse(viewModel(ScanFlowConfiguration(source = ScanFlowConfiguration.Source.PHOTO_LIBRARY)).canAddPageFromCamera())

        val multi = viewModel(ScanFlowConfiguration())
        val (first, second) = List(2) { page().also(multi::addPage) }
        assertTrue(multi.canAddPageFromCamera())
        // All four orders are refused: a list missing a page, a duplicated id, an unknown id, and
        // even the unchanged order; the pages stay as they were.
        for (order in listOf(listOf(first.id), listOf(first.id, first.id), listOf(first.id, "unknown"), listOf(first.id, second.id))) {
            assertFalse(multi.reorderPages(order))
        }
        assertEquals(listOf(first, second), multi.pages.value)
    }
}
