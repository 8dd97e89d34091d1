/*
 * Runs the camera step of the scan flow. An embedded ScanFragment shows the live preview and
 * reports document detection, while three ComposeViews draw the top bar, the carousel of pages
 * taken so far, and the bottom bar. The flash mode and the capture-in-progress flag are Compose
 * state fields on the fragment: the bars read them and the fragment's handlers write them. A
 * shutter press writes a picture to a new file from the shared view model, rotates that file off
 * the main thread, and then hands a Page to the activity for crop validation. Capture errors,
 * camera failure and cancellation each end the flow through scanActivity.finishWithError.
 */
package com.zalmerex.scanflow

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalmerex.R
import com.zalmerex.camera.DetectionMode
import com.zalmerex.camera.FileImageCaptureCallback
import com.zalmerex.camera.FlashMode
import com.zalmerex.camera.ScanFragment
import com.zalmerex.core.RotationAngle
import com.zalmerex.core.ZalmeRex
import com.zalmerex.util.extensions.next
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Camera screen: live preview with document detection, shutter, flash, photo library, the pages
 * taken so far and done.
 */
internal class CameraFragment : Fragment(R.layout.camera_fragment), ScanFragment.CameraCallbackProvider {
    /**
     * The view model is scoped to the activity, so the page list and configuration are shared with
     * the other screens hosted by that activity.
     */
    private val viewModel: ScanFlowViewModel by activityViewModels()
    /**
     * This is lazy because activityViewModels cannot be read before the fragment is attached, and
     * a field initializer runs at construction.
     */
    private val scanConfiguration by lazy { viewModel.scanConfiguration }
    /**
     * This cast throws a ClassCastException if the fragment is hosted by any activity other than
     * ScanActivity.
     */
    private val scanActivity: ScanActivity
        get() = activity as ScanActivity

    private val cameraPermissionManager = CameraPermissionManager(this)
    private lateinit var scanFragment: ScanFragment
    /**
     * This stays null until onViewCreated fills it. The top bar hides the flash button while it is
     * null.
     */
    private val flashMode = mutableStateOf<ScanFlowConfiguration.FlashMode?>(null)
    /**
     * This has two roles. It drives the shutter animation, and capture() also uses it as a busy
     * flag so that only one capture runs at a time.
     */
    private val isCaptureButtonAnimated = mutableStateOf(false)

    /**
     * This routes any exception thrown in the capture coroutine, such as a failed rotation, to
     * finishWithError instead of letting it crash.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        scanActivity.finishWithError(exception)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A mode the user has already chosen is kept if this fragment's view is created again. The
        // configured default is used only while the field is still null.
        flashMode.value = flashMode.value ?: scanConfiguration.flashMode
        val userGuidance = view.requireViewById<TextView>(R.id.user_guidance)
        scanFragment = ScanFragment().apply {
            previewAspectFill = true
            detectionMode = DetectionMode.Document
            flashMode = FlashMode.valueOf(this@CameraFragment.flashMode.value!!.name)
            // This swaps the guidance text by whether the detected quadrangle is empty, so the
            // label reads "searching" until a document outline is found.
            documentDetectionCallback = { result ->
                userGuidance.setText(
                    if (result.quadrangle.isEmpty) R.string.gssdk_user_guidance_searching
                    else R.string.gssdk_user_guidance_document_found
                )
            }
        }
        // commitNow attaches the ScanFragment synchronously, so it is in place before onResume
        // calls initializeCamera on it.
        childFragmentManager.beginTransaction()
            .replace(R.id.scan_fragment_container, scanFragment)
            .commitNow()

        view.requireViewById<ComposeView>(R.id.top_toolbar).setContent {
            ScanFlowTheme(scanConfiguration) {
                CameraTopBar(
                    onCloseClick = ::close,
                    flashMode = flashMode.value,
                    nextFlashMode = flashMode.value?.let { ScanFlowConfiguration.FlashMode.entries.next(it) },
                    onFlashToggle = ::toggleFlash,
                )
            }
        }
        view.requireViewById<ComposeView>(R.id.preview_carousel).setContent {
            ScanFlowTheme(scanConfiguration) {
                PreviewCarousel(
                    list = viewModel.pages.collectAsState().value,
                    onPageClick = { index -> scanActivity.displayReviewFragment(index) },
                )
            }
        }
        view.requireViewById<ComposeView>(R.id.bottom_toolbar).setContent {
            ScanFlowTheme(scanConfiguration) {
                CameraBottomBar(
                    scanConfiguration = scanConfiguration,
                    pageCount = viewModel.pages.collectAsState().value.size,
                    isCaptureButtonAnimated = isCaptureButtonAnimated,
                    onCaptureClicked = ::capture,
                    onLibraryClicked = { scanActivity.pickImagesFromLibrary() },
                    onValidateClicked = { scanActivity.displayFinalReviewFragment() },
                )
            }
        }

        // The outcome of the permission check is picked up in onResume, which starts the camera
        // only if permission is granted.
        cameraPermissionManager.checkPermissionGrantedAndRequestIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs again once the permission dialog closes, which starts the camera then.
        if (cameraPermissionManager.isPermissionGranted) {
            scanFragment.initializeCamera()
        }
    }

    private fun toggleFlash() {
        // If the flash mode is still null there is nothing to cycle from, so the toggle does
        // nothing. Otherwise the Compose state and the ScanFragment are both set to the next
        // entry.
        val mode = ScanFlowConfiguration.FlashMode.entries.next(flashMode.value ?: return)
        flashMode.value = mode
        scanFragment.flashMode = FlashMode.valueOf(mode.name)
    }

    /**
     * Takes a picture into a new file of the flow, turns it upright and sends the page on to crop
     * validation. Ignored while a capture runs or when no more pages may be added.
     */
    private fun capture() {
        // A second tap while a capture is running returns here. The flag goes back to false only
        // after rotation finishes or onError fires, which re-enables the shutter.
        if (isCaptureButtonAnimated.value || !viewModel.canAddPageFromCamera()) return
        isCaptureButtonAnimated.value = true
        // Each capture gets a new file from the view model with a jpeg extension, so earlier pages
        // are never overwritten.
        val file = viewModel.generateImageFile("jpeg")
        scanFragment.takePicture(object : FileImageCaptureCallback(file) {
            override fun onImageCaptured(imageOrientation: RotationAngle) {
                // The coroutine runs in lifecycleScope, so it is cancelled if the fragment is
                // destroyed before rotation finishes.
                lifecycleScope.launch(exceptionHandler) {
                    // The same path is passed as both input and output. The IO dispatcher keeps
                    // this file work off the main thread.
                    withContext(Dispatchers.IO) {
                        ZalmeRex.rotateImage(file.absolutePath, file.absolutePath, imageOrientation)
                    }
                    // The flag is cleared only after rotation, so the shutter stays blocked until
                    // the page is ready to hand on.
                    isCaptureButtonAnimated.value = false
                    // The new page starts with the configured default filter. The activity takes
                    // over from here through validateCrop.
                    scanActivity.validateCrop(Page(file, filter = scanConfiguration.defaultFilter))
                }
            }

            // This resets the busy flag before ending the flow, wrapping the exception as a
            // capture error.
            override fun onError(e: Exception) {
                isCaptureButtonAnimated.value = false
                scanActivity.finishWithError(ScanFlowError.capture("Image capture failed", underlyingError = e))
            }
        })
    }

    /**
     * Leaving with pages asks first whether to discard them.
     */
    private fun close() {
        // With no pages there is nothing to lose, so closing cancels at once. With pages, a
        // confirmation dialog opens first.
        val pageCount = viewModel.pages.value.size
        if (pageCount == 0) {
            scanActivity.finishWithError(ScanFlowError.cancellation())
            return
        }
        // For 3 pages, getQuantityString picks the plural form for quantity 3 and also formats 3
        // into the title.
        MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_App_MaterialAlertDialog)
            .setTitle(resources.getQuantityString(R.plurals.gssdk_flow_confirm_cancellation, pageCount, pageCount))
            .setPositiveButton(R.string.gssdk_action_discard) { _, _ ->
                viewModel.discardPages()
                // Pages are discarded before the cancellation is reported, so nothing survives
                // once the user confirms. The negative button has no listener and only dismisses
                // the dialog.
                scanActivity.finishWithError(ScanFlowError.cancellation())
            }
            .setNegativeButton(R.string.gssdk_flow_confirm_cancellation_keep_scanning, null)
            .show()
    }

    /**
     * This expression body builds a new callback object each time getCameraCallback is called.
     */
    override fun getCameraCallback(): ScanFragment.Callback = object : ScanFragment.Callback {
        override fun onCameraReady() {
            ZalmeRex.logger.debug("CameraFragment: Camera ready")
        }

        // A camera that fails to initialize ends the whole flow with a capture error rather than
        // leaving a dead preview.
        override fun onCameraFailure() {
            scanActivity.finishWithError(ScanFlowError.capture("Camera initialization failed"))
        }
    }
}

/**
 * In portrait the close and flash buttons sit in a TopAppBar with no title. In landscape they are
 * stacked in a full-height column, pushed to the top and bottom ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CameraTopBar(
    onCloseClick: () -> Unit,
    flashMode: ScanFlowConfiguration.FlashMode?,
    nextFlashMode: ScanFlowConfiguration.FlashMode?,
    onFlashToggle: () -> Unit,
) {
    val orientation = LocalConfiguration.current.orientation
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        TopAppBar(
            title = { /* No title */ },
            navigationIcon = { CloseButton(onCloseClick) },
            actions = { if (flashMode != null) FlashButton(flashMode, nextFlashMode, onFlashToggle) }
        )
    } else {
        Surface {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CloseButton(onCloseClick)
                if (flashMode != null) FlashButton(flashMode, nextFlashMode, onFlashToggle)
            }
        }
    }
}

@Composable
private fun CloseButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Rounded.Close, null)
    }
}

@Composable
private fun FlashButton(
    flashMode: ScanFlowConfiguration.FlashMode,
    nextFlashMode: ScanFlowConfiguration.FlashMode?,
    onFlashToggle: () -> Unit
) {
    // Both labels are resolved here because the accessibility click label has to name the mode the
    // next tap will switch to.
    val flash = stringResource(flashMode.label)
    val nextFlash = nextFlashMode?.let { stringResource(it.label) }
    // With ON showing and OFF next, the click action is labelled with OFF's string, while the
    // icon's description names ON.
    val modifier = Modifier.semantics(mergeDescendants = false) {
        onClick(nextFlash, null)
    }
    IconButton(onClick = onFlashToggle, modifier = modifier) {
        Icon(
            painterResource(flashMode.iconResId),
            contentDescription = "${stringResource(R.string.gssdk_flash_mode)} $flash"
        )
    }
}

/**
 * In portrait the buttons form a row; in landscape they form a column. Library and validate each
 * take weight 1f on either side, so the shutter stays centred.
 */
@Composable
internal fun CameraBottomBar(
    scanConfiguration: ScanFlowConfiguration,
    pageCount: Int,
    isCaptureButtonAnimated: State<Boolean>,
    onCaptureClicked: () -> Unit,
    onLibraryClicked: () -> Unit,
    onValidateClicked: () -> Unit,
) {
    Surface {
        val orientation = LocalConfiguration.current.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PhotoLibraryButton(
                    modifier = Modifier.weight(1f),
                    alignment = Alignment.CenterStart,
                    configuration = scanConfiguration,
                    onClick = onLibraryClicked,
                )
                ShutterButton(isCaptureButtonAnimated, onCaptureClicked)
                ValidateButton(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("done${pageCount}_button"),
                    alignment = Alignment.CenterEnd,
                    configuration = scanConfiguration,
                    pageCount = pageCount,
                    onClick = onValidateClicked
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PhotoLibraryButton(
                    modifier = Modifier.weight(1f),
                    alignment = Alignment.TopCenter,
                    configuration = scanConfiguration,
                    onClick = onLibraryClicked,
                )
                ShutterButton(isCaptureButtonAnimated, onCaptureClicked)
                ValidateButton(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("done${pageCount}_button"),
                    alignment = Alignment.BottomCenter,
                    configuration = scanConfiguration,
                    pageCount = pageCount,
                    onClick = onValidateClicked
                )
            }
        }
    }
}

@Composable
private fun PhotoLibraryButton(
    modifier: Modifier = Modifier,
    alignment: Alignment,
    configuration: ScanFlowConfiguration,
    onClick: () -> Unit,
) {
    Box(modifier, alignment) {
        // The Box is drawn even when the button is hidden, so its weighted space still keeps the
        // shutter centred.
        if (configuration.photoLibraryButtonHidden.not()) {
            IconButton(onClick) {
                Icon(Icons.Rounded.PhotoLibrary, null)
            }
        }
    }
}

@Composable
private fun ShutterButton(state: State<Boolean>, onClick: () -> Unit) {
    // This delegates to the ShutterButton overload with explicit colours. The State is read here
    // rather than in CameraBottomBar, so a change in the animation flag recomposes this scope.
    ShutterButton(
        modifier = Modifier.testTag("shutter_button"),
        contentDescription = stringResource(R.string.gssdk_action_capture),
        animateShutter = state.value,
        color = MaterialTheme.colorScheme.onSurface,
        circleColor = MaterialTheme.colorScheme.onSurface,
        onClick = onClick,
    )
}

@Composable
private fun ValidateButton(
    modifier: Modifier = Modifier,
    alignment: Alignment,
    configuration: ScanFlowConfiguration,
    pageCount: Int,
    onClick: () -> Unit,
) {
    Box(modifier, alignment) {
        // The done button appears only in multi-page mode and only once at least one page exists.
        // Its text is formatted with the page count.
        if (configuration.multiPage && pageCount > 0) {
            Button(onClick, modifier = Modifier.testTag("validate_button")) {
                Text(stringResource(R.string.gssdk_flow_done, pageCount))
            }
        }
    }
}

@Composable
internal fun PreviewCarousel(
    list: List<Page>,
    onPageClick: (Int) -> Unit,
) {
    // The list state is remembered across recompositions, so the scroll position survives page
    // updates.
    val listState = rememberLazyListState()

    // Scroll to the newest page whenever the page count changes
    LaunchedEffect(list.size) {
        if (list.isNotEmpty()) {
            listState.animateScrollToItem(list.size - 1)
        }
    }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        state = listState,
    ) {
        // PreviewCarouselItem returns a function, which is invoked here with the item scope and
        // the index.
        items(list.size) { index -> PreviewCarouselItem(list, list, onPageClick)(this, index) }
    }
}

/**
 * Shows the flash button in ON, with OFF as the next mode for its click label.
 */
@Preview
@Composable
private fun CameraTopBarPreview() {
    ScanFlowTheme(configuration = ScanFlowConfiguration()) {
        CameraTopBar(
            onCloseClick = {},
            flashMode = ScanFlowConfiguration.FlashMode.ON,
            nextFlashMode = ScanFlowConfiguration.FlashMode.OFF,
            onFlashToggle = {}
        )
    }
}

@Preview
@Composable
private fun CameraBottomBarPreview() {
    val configuration = ScanFlowConfiguration()
    ScanFlowTheme(configuration = configuration) {
        // The shutter is shown mid-animation. With pageCount 0 the done button stays hidden.
        val isCaptureButtonAnimated = remember { mutableStateOf(true) }
        CameraBottomBar(
            scanConfiguration = configuration,
            pageCount = 0,
            isCaptureButtonAnimated = isCaptureButtonAnimated,
            onCaptureClicked = { },
            onLibraryClicked = { },
            onValidateClicked = { }
        )
    }
}

@Preview
@Composable
private fun PreviewCarouselPreview(
    @PreviewParameter(provider = PageCountProvider::class) pageCount: Int
) {
    val configuration = ScanFlowConfiguration()
    // One preview is generated per count from PageCountProvider. The second page uses a different
    // enhanced file name from the others.
    val pages = List(pageCount) { index ->
        Page(File("original.jpg"), File("enhanced${if (index == 1) "_land" else ""}.jpg"))
    }
    ProvidePreviewBitmapHandler {
        ScanFlowTheme(configuration = configuration) {
            PreviewCarousel(list = pages, onPageClick = { })
        }
    }
}
