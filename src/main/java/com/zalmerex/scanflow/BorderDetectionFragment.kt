/*
 * Shows a scanned page's image downscaled with its editable quadrangle, and lets the user
 * re-detect or maximize that quadrangle and turn the page left before answering through a fragment
 * result. The working page comes from saved state or the arguments, while the original image file
 * is always read from the arguments, so copies made by turning can be told apart from it and
 * deleted. Loading, detection and turning run as coroutines on the view lifecycle; validate and
 * cancel run on the fragment lifecycle and first wait for the last turn. An exception in any of
 * these coroutines finishes ScanActivity with that error. Two Compose toolbars drive the screen
 * through callbacks and a shared state saying whether the quadrangle is full.
 */
package com.zalmerex.scanflow

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.zalmerex.BitmapLoader
import com.zalmerex.R
import com.zalmerex.Size
import com.zalmerex.core.DocumentDetector
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets the user check and edit the page's quadrangle, and turn the page. Answers through the
 * fragment result of its request key: RESULT_PAGE with the edited page (processed again when it
 * had been processed), or RESULT_CANCELED. The listener closes this screen.
 */
internal class BorderDetectionFragment : Fragment(R.layout.border_detection_fragment) {
    private val viewModel: ScanFlowViewModel by activityViewModels()
    private val scanConfiguration by lazy { viewModel.scanConfiguration }
    /**
     * Set by newInstance; if the argument is absent, the null assertion throws on first use.
     */
    private val requestKey by lazy { requireArguments().getString(REQUEST_KEY)!! }
    /**
     * Replaced by each turn; the view may hold a newer quadrangle, which editedPage merges in.
     */
    private lateinit var page: Page
    /**
     * Read only from the arguments, so after recreation it still names the caller's file even when
     * page points at a turned copy.
     */
    private val originalImage by lazy { BundleCompat.getParcelable(requireArguments(), PAGE_KEY, Page::class.java)!!.originalImage }
    private lateinit var imageView: BorderDetectionImageView
    /**
     * Mirrors imageView.isQuadrangleFull as Compose state so the bottom toolbar recomposes when
     * the quadrangle changes.
     */
    private val isQuadrangleFull = mutableStateOf(false)
    /**
     * Last turn launched; the next turn, validate and cancel all join it.
     */
    private var turn: Job? = null

    /**
     * Requires the host activity to be a ScanActivity.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        (activity as ScanActivity).finishWithError(exception)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so turns and quadrangle edits survive recreation.
        page = BundleCompat.getParcelable(savedInstanceState ?: requireArguments(), PAGE_KEY, Page::class.java)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.requireViewById(R.id.image_view)
        imageView.magnifier = view.requireViewById(R.id.magnifier_view)
        imageView.onQuadrangleChanged = { isQuadrangleFull.value = imageView.isQuadrangleFull }
        view.requireViewById<ComposeView>(R.id.top_toolbar).setContent {
            ScanFlowTheme(scanConfiguration) { BorderDetectionTopBar(onCloseClick = ::cancel) }
        }
        view.requireViewById<ComposeView>(R.id.bottom_toolbar).setContent {
            ScanFlowTheme(scanConfiguration) {
                BottomToolbar(
                    onValidateClick = ::validate,
                    onDetectClick = ::detect,
                    onMaximizeClick = { imageView.maximize() },
                    onRotateClick = ::rotate,
                    isQuadrangleFull = isQuadrangleFull,
                    isRotateButtonVisible = ScanFlowConfiguration.Action.ROTATE in scanConfiguration.postProcessingActions,
                )
            }
        }
        // Back does the same as the close icon, and the callback is removed together with the
        // view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { cancel() }
        showPage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the view's quadrangle rather than page's, so unvalidated edits are kept.
        outState.putParcelable(PAGE_KEY, editedPage())
    }

    private fun editedPage(): Page =
        if (::imageView.isInitialized && imageView.isImageShown) page.copy(quadrangle = imageView.quadrangle) else page

    private fun showPage() = viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
        val loader = BitmapLoader()
        val (bitmap, fullWidth) = withContext(Dispatchers.IO) {
            // Reads a bitmap bounded by 1500 by 1500 and the full image width, both off the main
            // thread.
            loader.loadBitmap(page.originalImage, Size(MAX_BITMAP_SIDE, MAX_BITMAP_SIDE)) to loader.readBitmapSize(page.originalImage).width
        }
        // The factor maps bitmap pixels to original pixels: a 4000-pixel-wide original loaded 1000
        // pixels wide gives 4.0.
        imageView.setImage(bitmap, fullWidth.toFloat() / bitmap.width, page.quadrangle)
    }

    private fun detect() = viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
        val detector = PageDocumentDetector(DocumentDetector.create(requireContext()))
        // The detector is closed even when detection throws.
        val (detectedPage, _) = try { detector.detectDocument(page) } finally { detector.close() }
        // A missing or empty detected quadrangle falls back to the view's full-image quadrangle.
        imageView.quadrangle = detectedPage.quadrangle?.takeUnless { it.isEmpty } ?: imageView.fullQuadrangle
    }

    /**
     * Turns a copy of the original, so that leaving without validating keeps the page as it was.
     * Each turn starts after the one before it has shown its page; Crop and close wait for the last.
     */
    private fun rotate() {
        val previous = turn
        turn = viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
            previous?.join()
            // Current quadrangle edits are turned along with the image. The first turn gets a new
            // jpeg file from the view model, so the caller's original stays untouched; later turns
            // reuse the file of the copy already made.
            page = editedPage().rotatedLeft(page.originalImage.takeIf { it != originalImage } ?: viewModel.generateImageFile("jpeg"))
            // Joining keeps this job active until the turned image is shown, so whoever waits on
            // turn sees the finished page.
            showPage().join()
        }
    }

    private fun validate() = lifecycleScope.launch(exceptionHandler) {
        // Waits for a pending turn, so the answer includes it.
        turn?.join()
        val edited = editedPage()
        // A turned copy replaces the caller's original, whose file is then deleted.
        if (edited.originalImage != originalImage) originalImage.delete()
        // A non-null enhancedImage marks a page that had already been processed.
        val answer = if (edited.enhancedImage != null) viewModel.processPage(edited) else edited
        setFragmentResult(requestKey, bundleOf("RESULT_PAGE" to answer))
    }

    private fun cancel() = lifecycleScope.launch(exceptionHandler) {
        turn?.join()
        // Only a turned copy is deleted; the caller's original file is kept.
        if (page.originalImage != originalImage) page.originalImage.delete()
        setFragmentResult(requestKey, bundleOf("RESULT_CANCELED" to true))
    }

    companion object {
        private const val PAGE_KEY = "page"
        private const val REQUEST_KEY = "requestKey"
        private const val MAX_BITMAP_SIDE = 1500

        /**
         * The page and the key that the answer is sent under are both required arguments.
         */
        fun newInstance(page: Page, requestKey: String): BorderDetectionFragment = BorderDetectionFragment().apply {
            arguments = bundleOf(PAGE_KEY to page, REQUEST_KEY to requestKey)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BorderDetectionTopBar(onCloseClick: () -> Unit) {
    TopAppBar(
        title = {},
        navigationIcon = {
            IconButton(onClick = onCloseClick) {
                Icon(painterResource(R.drawable.baseline_close_24), stringResource(R.string.gssdk_action_close))
            }
        }
    )
}

@Composable
fun BottomToolbar(
    onValidateClick: () -> Unit,
    onDetectClick: () -> Unit,
    onMaximizeClick: () -> Unit,
    onRotateClick: () -> Unit,
    isQuadrangleFull: State<Boolean>,
    isRotateButtonVisible: Boolean
) {
    Surface {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A full quadrangle offers auto-detection, otherwise maximizing
            TextButton(
                onClick = if (isQuadrangleFull.value) onDetectClick else onMaximizeClick
            ) {
                @Suppress("AutoboxingStateValueProperty")
                Text(
                    stringResource(
                        if (isQuadrangleFull.value) R.string.gssdk_crop_autodetect
                        else R.string.gssdk_crop_maximize
                    )
                )
            }

            // Hidden unless ROTATE is among the configuration's post-processing actions.
            if (isRotateButtonVisible) {
                IconButton(onClick = onRotateClick) {
                    Icon(painterResource(R.drawable.ic_rotate_left_white_24dp), stringResource(R.string.gssdk_action_rotate_left))
                }
            }

            // The test tag lets UI tests find the validate button.
            Button(
                modifier = Modifier.testTag("validate_button"),
                onClick = onValidateClick
            ) {
                CropIcon()
                Text(stringResource(R.string.gssdk_action_crop))
            }
        }
    }
}

@Preview
@Composable
private fun BorderDetectionTopBarPreview() {
    ScanFlowTheme(
        configuration = ScanFlowConfiguration()
    ) {
    }
}

@Preview
@Composable
private fun BottomToolbarPreview() {
    ScanFlowTheme(
        configuration = ScanFlowConfiguration()
    ) {
    }
}

@Preview
@Composable
private fun BottomToolbarPreview_noRotation() {
    ScanFlowTheme(
        configuration = ScanFlowConfiguration()
    ) {
    }
}
