package com.zalmerex.scanflow

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.test.core.app.ApplicationProvider
import com.zalmerex.BitmapLoader
import com.zalmerex.R
import com.zalmerex.Size
import com.zalmerex.core.Quadrangle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The document scan flow's screens, each started behind the licence check: ScanActivity is
 * launched through its Contract, finishes with the LICENSING error, and the tests drive its view
 * model and fragments from there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanFlowScreensTest {
    /**
     * An empty rule launches no activity of its own: Robolectric builds ScanActivity, and the rule
     * only finds and drives the Compose nodes that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    /**
     * Each call writes a new 400 by 500 JPEG: a dark ground with a white, slightly skewed
     * four-cornered sheet and some text. This gives border detection an edge to find and gives the
     * rotation checks a non-square size.
     */
    private fun sheetImage(): File = folder.newFile().also { file ->
        val bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(40, 40, 40))
            drawPath(Path().apply { moveTo(80f, 70f); lineTo(330f, 90f); lineTo(310f, 430f); lineTo(70f, 410f); close() },
                Paint().apply { color = Color.WHITE })
            drawText("TEXT", 150f, 200f, Paint().apply { color = Color.BLACK; textSize = 40f })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * setup() takes the activity through create, start and resume, and the result is checked right
     * after. So the LICENSING error must be set by then; later steps may replace it with a Success
     * or CANCELLATION result.
     */
    private fun launch(configuration: ScanFlowConfiguration): ScanActivity {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = ScanActivity.Contract().createIntent(context, configuration)
        val activity = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        assertEquals(ScanFlowErrorCode.LICENSING, (result(activity) as FlowOutput.Error).error.code)
        return activity
    }

    /**
     * Parses the shadow's recorded result code and intent through the same Contract that built the
     * launch intent, so the test sees what a caller's result callback would get.
     */
    private fun result(activity: Activity): FlowOutput<ScanFlowResult> = shadowOf(activity).let {
        ScanActivity.Contract().parseResult(it.resultCode, it.resultIntent)
    }

    /** A host whose import waits on a picker that never answers, with [count] processed pages. */
    private fun hostWithPages(count: Int): ScanActivity {
        val activity = launch(ScanFlowConfiguration(source = ScanFlowConfiguration.Source.PHOTO_LIBRARY, outputDirectory = folder.newFolder()))
        runBlocking {
            // Import, processing and addPage all run on the test thread, so the view model holds
            // count processed pages before any screen shows them; with 0 the activity is only a
            // host.
            repeat(count) { activity.viewModel.addPage(activity.viewModel.processPage(activity.viewModel.importPageFromFile(sheetImage()))) }
        }
        return activity
    }

    private fun ScanActivity.topFragment() = supportFragmentManager.findFragmentById(R.id.container)

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Each poll idles the main looper so that work posted by the screens gets run before the
        // condition is checked; after 20 seconds waitUntil fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * True only when exactly one node shows the text: assertExists throws for none or several, and
     * runCatching turns that into false.
     */
    private fun exists(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    @Test
    fun flowFromImportThroughCropAndPostProcessingToResult() {
        val outputDirectory = folder.newFolder()
        val activity = launch(
            ScanFlowConfiguration(
                source = ScanFlowConfiguration.Source.PHOTO_LIBRARY,
                outputDirectory = outputDirectory,
                showCropValidation = ScanFlowConfiguration.CropValidation.Always,
            )
        )
        // The picker answers with one image.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(sheetImage())))
        // The imported copy in the output folder is the page's original, which rotation turns.
        val originalSize = { BitmapLoader().readBitmapSize(outputDirectory.listFiles()!!.single()) }
        // Crop validation is Always, so the imported page goes to the crop screen first; its
        // buttons are used only once the image view shows the image.
        waitFor { activity.topFragment() is BorderDetectionFragment }
        waitFor { activity.requireViewById<BorderDetectionImageView>(R.id.image_view).isImageShown }
        // Maximize gives the whole image, after which autodetect finds the sheet again.
        compose.onNodeWithText("Crop maximize").performClick()
        compose.onNodeWithText("Crop autodetect").performClick()
        // Autodetect works in the background; the test waits for the maximize label to show again
        // before reading the detected quadrangle.
        waitFor { exists("Crop maximize") }
        // Two quick turns, then Crop at once: each acts after the turn before it, and no copy stays.
        val detected = activity.requireViewById<BorderDetectionImageView>(R.id.image_view).quadrangle
        compose.onNodeWithContentDescription("Rotate left").performClick().performClick()
        compose.onNodeWithTag("validate_button").performClick()
        waitFor { activity.topFragment() is PostProcessingFragment }
        // single() in originalSize also fails if any other file sits in the output folder. Two
        // left turns make a half turn, so the size is still 400 by 500.
        assertEquals(Size(400, 500), originalSize())
        // A half turn of a 400 by 500 image sends (x, y) to (400 - x, 500 - y), so a corner near
        // (80, 70) comes back as (320, 430). The corners also swap roles, so the turned old
        // bottom-right is passed first, and the page must match exactly.
        fun PointF.halfTurned() = PointF(400 - x, 500 - y)
        assertEquals(detected.run { Quadrangle(bottomRight.halfTurned(), bottomLeft.halfTurned(), topLeft.halfTurned(), topRight.halfTurned()) },
            BundleCompat.getParcelable(activity.topFragment()!!.requireArguments(), "page", Page::class.java)!!.quadrangle)
        // Waits for the keep button to be enabled before the next tap, here and again after the
        // turn.
        waitFor { runCatching { compose.onNodeWithTag("keep_button").assertIsEnabled() }.isSuccess }
        compose.onNodeWithContentDescription("Rotate").performClick()
        // One turn on this screen rewrites the original file itself, so its size goes from 400 by
        // 500 to 500 by 400.
        waitFor { originalSize() == Size(500, 400) }
        waitFor { runCatching { compose.onNodeWithTag("keep_button").assertIsEnabled() }.isSuccess }
        // Recrop, turn, then close at once: the page stays as it was, image and quadrangle.
        compose.onNodeWithContentDescription("Recrop").performClick()
        waitFor { activity.topFragment() is BorderDetectionFragment }
        val beforeRecrop = BundleCompat.getParcelable(activity.topFragment()!!.requireArguments(), "page", Page::class.java)!!
        waitFor { activity.requireViewById<BorderDetectionImageView>(R.id.image_view).isImageShown }
        compose.onNodeWithContentDescription("Rotate left").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        waitFor { activity.topFragment() is PostProcessingFragment }
        // The left turn made before Close did not reach the original, whose size is still 500 by
        // 400.
        assertEquals(Size(500, 400), originalSize())
        compose.onNodeWithTag("keep_button").performClick()
        waitFor { activity.topFragment() is FinalReviewFragment }
        compose.onNodeWithText("Submit").performClick()
        waitFor { result(activity) is FlowOutput.Success }

        val scanResult = (result(activity) as FlowOutput.Success).result
        assertEquals(1, scanResult.scans.size)
        assertTrue(scanResult.multiPageDocument.length() > 0)
        assertTrue(scanResult.scans.all { it.originalImage.exists() && it.enhancedImage.exists() })
        // The crop screen detected the sheet, so the page kept its quadrangle.
        assertTrue(beforeRecrop.quadrangle?.isEmpty == false)
        assertEquals(beforeRecrop.quadrangle, activity.viewModel.pages.value.single().quadrangle)
    }

    @Test
    fun cameraShutterCapturesAPageIntoTheFlow() {
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, sheetImage().path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        try {
            // The default source is used, and crop validation is Never, so the shutter leads
            // straight to post-processing with no crop screen.
            val activity = launch(ScanFlowConfiguration(outputDirectory = folder.newFolder(),
                showCropValidation = ScanFlowConfiguration.CropValidation.Never))
            compose.onNodeWithTag("shutter_button").performClick()
            waitFor { activity.topFragment() is PostProcessingFragment }
            waitFor { runCatching { compose.onNodeWithTag("keep_button").assertIsEnabled() }.isSuccess }
            compose.onNodeWithTag("keep_button").performClick()
            // Back on the camera, the carousel's thumbnail opens the page's review, and done goes
            // on to the final review.
            waitFor { activity.topFragment() is CameraFragment }
            compose.onNodeWithContentDescription("Page 1 of 1").performClick()
            waitFor { activity.topFragment() is ReviewFragment }
            activity.supportFragmentManager.popBackStack()
            waitFor { activity.topFragment() is CameraFragment }
            compose.onNodeWithTag("validate_button").performClick()
            waitFor { activity.topFragment() is FinalReviewFragment }
            assertTrue(activity.viewModel.pages.value.single().enhancedImage!!.exists())
        } finally {
            System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        }
    }

    @Test
    fun finalReviewModesAndEditOpenTheRightScreens() {
        val activity = hostWithPages(1)
        activity.displayFinalReviewFragment()
        // One page opens in the pager, where the grid toggle stays off.
        compose.onNodeWithContentDescription("Show grid view").assertIsNotEnabled()

        // Two more pages are imported without processing, and the final review is shown again so
        // that it opens with three pages.
        runBlocking { repeat(2) { activity.viewModel.addPage(activity.viewModel.importPageFromFile(sheetImage())) } }
        activity.supportFragmentManager.popBackStack()
        activity.displayFinalReviewFragment()
        // Several pages open in the grid; the toggle goes to the pager and back.
        compose.onNodeWithContentDescription("Show list view").performClick()
        compose.onNodeWithContentDescription("Show grid view").performClick()
        // A tap on the second page opens it in the pager, and edit reviews that page.
        compose.onAllNodesWithContentDescription("Page 2 of 3")[0].performClick()
        compose.onNodeWithContentDescription("Show grid view").assertIsEnabled()
        compose.onNodeWithTag("finalReview_edit_button").performClick()
        compose.waitForIdle()
        assertTrue(activity.topFragment() is ReviewFragment)
        compose.onNodeWithText("Page 2 of 3").assertExists()
    }

    @Test
    fun reviewAppliesFilterAndDeletesPagesUntilItCloses() {
        val activity = hostWithPages(2)
        // Review opens at the first page over the final review, which is what the last delete
        // later falls back to.
        activity.displayFinalReviewFragment()
        activity.displayReviewFragment(0)
        compose.waitForIdle()
        val before = activity.viewModel.pages.value[0]

        compose.onNodeWithContentDescription("Filters").performClick()
        compose.onNodeWithText("Automatic color").performClick()
        // The filter is applied in the background; once the page's filter field changes, its
        // enhanced image path must differ from before.
        waitFor { activity.viewModel.pages.value[0].filter == ScanFlowConfiguration.Filter.AUTOMATIC_COLOR }
        assertNotEquals(before.enhancedImage, activity.viewModel.pages.value[0].enhancedImage)
        compose.onNodeWithTag("validate_filter_button").performClick()

        compose.onNodeWithTag("review_delete_button").performClick()
        // The first delete takes effect at once, with no wait, leaving one page.
        assertEquals(1, activity.viewModel.pages.value.size)
        compose.onNodeWithTag("review_delete_button").performClick()
        compose.waitForIdle()
        // The last delete closes the review; with no pages the final review closes too, and an
        // import has no screen under it, so the flow is cancelled.
        assertTrue(activity.viewModel.pages.value.isEmpty())
        assertTrue(activity.topFragment() !is ReviewFragment)
        assertEquals(ScanFlowErrorCode.CANCELLATION, (result(activity) as FlowOutput.Error).error.code)
    }

    @Test
    fun editPagesSelectsDeletesAndReorders() {
        val activity = hostWithPages(3)
        activity.displayEditPagesFragment()
        compose.onNodeWithContentDescription("Select all").performClick()
        // Select all marks each of the three pages, and Clear selection then unmarks them all.
        compose.onAllNodes(isSelected()).assertCountEquals(3)
        compose.onNodeWithContentDescription("Clear selection").performClick()
        compose.onAllNodes(isSelected()).assertCountEquals(0)

        val (first, second, third) = activity.viewModel.pages.value.map { it.id }
        // A tap on the first page selects it, and Delete removes just that page.
        compose.onNodeWithContentDescription("Page 1 of 3").performClick()
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitForIdle()
        assertEquals(listOf(second, third), activity.viewModel.pages.value.map { it.id })

        // A long press and a drag past the next page swaps the two.
        compose.onNodeWithContentDescription("Page 1 of 2").performTouchInput {
            down(center)
            // The press is held for 1000 ms before moving, then ten moves of 15 dp each carry it
            // 150 dp to the right.
            advanceEventTime(1000)
            repeat(10) { moveBy(Offset(15.dp.toPx(), 0f)) }
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf(third, second), activity.viewModel.pages.value.map { it.id })
        assertTrue(first !in activity.viewModel.pages.value.map { it.id })
    }

    @Test
    fun reorderableGridStateMovesOnlyTheDraggedItemAndEndsOnce() {
        // An activity with no pages only hosts the test grid, which setContent puts in place of
        // its screens.
        val activity = hostWithPages(0)
        val moves = mutableListOf<Pair<Int, Int>>()
        var ends = 0
        var count by mutableStateOf(1)
        lateinit var state: ReorderableLazyGridState
        activity.setContent {
            val grid = rememberLazyGridState()
            state = rememberReorderableLazyGridState(grid, onMove = { from, to -> moves += from to to }, onDragEnd = { ends++ })
            // Two fixed columns of 50 dp boxes, keyed by index, so with three items, 0 and 1 share
            // the first row; count is Compose state, so changing it recomposes the grid.
            LazyVerticalGrid(GridCells.Fixed(2), state = grid) { items(count, key = { it }) { Box(Modifier.size(50.dp)) } }
        }
        // A single item cannot be reordered, so no drag starts.
        compose.runOnIdle { state.startDragging(0) }
        assertNull(state.draggedItemKey)

        count = 3
        compose.runOnIdle {
            state.startDragging(0)
            // A drag reported for item 1, which is not the one being dragged, is refused and moves
            // nothing.
            assertFalse(state.dragBy(1, Offset(10f, 0f)))
            // Half a cell past the neighbour's edge puts the dragged centre over it.
            assertTrue(state.dragBy(0, Offset(activity.window.decorView.width / 2f, 0f)))
            // Finishing for item 1 is ignored, so onDragEnd has not run until item 0 finishes.
            state.finishDragging(1)
            assertEquals(0, ends)
            state.finishDragging(0)
        }
        // Only the single swap of items 0 and 1 was reported, and the drag ended once.
        assertEquals(listOf(0 to 1), moves)
        assertEquals(1, ends)
        assertNull(state.draggedItemKey)
    }
}
