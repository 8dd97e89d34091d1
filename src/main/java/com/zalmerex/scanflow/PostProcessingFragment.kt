/*
 * Shows one scanned page after processing and lets the user change its filter, crop, rotation and
 * curvature correction before keeping it or leaving. The page starts from the fragment arguments
 * or saved state, and each edit builds a modified copy that the activity-scoped view model's
 * processPage turns into a new page. The page, loading flag and rotating flag are Compose state
 * shared by the fragment's coroutines and the three ComposeViews, so replacing the page or
 * flipping a flag recomposes the image, spinner and button states. Recrop opens the border
 * detection screen, whose answer comes back as a fragment result under RECROP_REQUEST_KEY.
 */
package com.zalmerex.scanflow

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zalmerex.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import java.io.File
import java.util.EnumSet

/**
 * Shows a new page processed, with its filter, recrop, rotation and distortion correction, until
 * the user keeps it or leaves it.
 */
internal class PostProcessingFragment : Fragment(R.layout.post_processing_fragment) {
    /**
     * Activity-scoped, so the pages handed to addPage outlive this fragment and are shared with
     * the other screens of ScanActivity.
     */
    private val viewModel: ScanFlowViewModel by activityViewModels()
    /**
     * Read lazily, since the activity-scoped view model can only be reached once the fragment is
     * attached.
     */
    private val scanConfiguration by lazy { viewModel.scanConfiguration }
    /**
     * The cast throws if the fragment is hosted by any activity other than ScanActivity.
     */
    private val scanActivity: ScanActivity
        get() = activity as ScanActivity

    /**
     * Assigned in onCreate, so reading it earlier throws; as Compose state, each new page
     * recomposes the image and both bars.
     */
    private lateinit var page: MutableState<Page>
    /**
     * False while a page is being processed; it shows the spinner and disables the filter and keep
     * buttons.
     */
    private val isImageLoaded = mutableStateOf(false)
    /**
     * True for the whole rotation, so the rotate button stays disabled and taps cannot pile up
     * extra rotations.
     */
    private val isRotating = mutableStateOf(false)

    /**
     * Any exception in the processPage or rotatePage coroutines ends the scan activity with that
     * error.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        scanActivity.finishWithError(exception)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is read before the arguments, so a page already processed before recreation
        // is not replaced by the original page; the !! makes a missing page throw.
        page = mutableStateOf(BundleCompat.getParcelable(savedInstanceState ?: requireArguments(), PAGE_KEY, Page::class.java)!!)

        // Scoped to the activity, as in ReviewFragment, so the answer arrives while this fragment
        // waits on the back stack; onDestroy clears it. The crop screen answers with the page
        // already processed.
        parentFragmentManager.setFragmentResultListener(RECROP_REQUEST_KEY, requireActivity()) { _, data ->
            scanActivity.closeCurrentFragment()
            // A cancelled crop leaves the current page unchanged.
            if (!data.getBoolean("RESULT_CANCELED")) {
                page.value = BundleCompat.getParcelable(data, "RESULT_PAGE", Page::class.java)!!
            }
        }
        // A restored page that already has an enhanced image is shown as it is; otherwise
        // processing starts here, before the view exists.
        if (page.value.enhancedImage == null) {
            processPage(page.value)
        } else {
            isImageLoaded.value = true
        }
    }

    /**
     * Removes the listener registered against the activity, which would otherwise keep calling
     * into this destroyed fragment.
     */
    override fun onDestroy() {
        parentFragmentManager.clearFragmentResultListener(RECROP_REQUEST_KEY)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so the callback goes away with the view; system back acts
        // like the retake or cancel button, except while the bottom bar's later-registered
        // BackHandler is enabled.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { leavePage() }
        view.requireViewById<ComposeView>(R.id.top_toolbar).setContent {
            ScanFlowTheme(scanConfiguration) {
                PostProcessingTopBar(scanConfiguration.source, onCloseClick = ::leavePage)
            }
        }
        view.requireViewById<ComposeView>(R.id.post_processing_view).setContent {
            ScanFlowTheme(scanConfiguration) {
                Surface {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // page.value only changes when processing returns, so during reprocessing
                        // the previous image stays visible under the spinner.
                        page.value.enhancedImage?.let { BitmapImage(it, null, Modifier.fillMaxSize()) }
                        if (!isImageLoaded.value) CircularProgressIndicator()
                    }
                }
            }
        }
        view.requireViewById<ComposeView>(R.id.bottom_toolbar).setContent {
            ScanFlowTheme(scanConfiguration) {
                // Edits never change page.value directly: each builds a copy and hands it to
                // processPage. Distortion steps to the next mode in declaration order and wraps;
                // with three modes, ordinal 2 gives (2 + 1) % 3 = 0, back to the first.
                PostProcessingBottomBar(
                    page,
                    onKeepClick = ::keepPage,
                    onFilterChanged = { filter -> processPage(page.value.copy(filter = filter)) },
                    onDistortionClick = {
                        val entries = ScanFlowConfiguration.CurvatureCorrectionMode.entries
                        val mode = entries[(page.value.curvatureCorrectionMode.ordinal + 1) % entries.size]
                        processPage(page.value.copy(curvatureCorrectionMode = mode))
                    },
                    onRecropClick = { scanActivity.displayBorderDetectionFragment(page.value, RECROP_REQUEST_KEY) },
                    onRotateClick = ::rotatePage,
                    visibleActions = scanConfiguration.postProcessingActions,
                    filters = scanConfiguration.availableFilters,
                    isImageLoaded = isImageLoaded,
                    isRotating = isRotating,
                    filterPreviewTransformationProvider = { filter, page -> viewModel.createFilterPreviewTransformation(page, filter) },
                )
            }
        }
    }

    /**
     * Stores the latest processed page, which onCreate prefers over the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(PAGE_KEY, page.value)
    }

    /**
     * Runs in the fragment's scope, so it completes while the crop screen covers this one.
     */
    private fun processPage(update: Page) = lifecycleScope.launch(exceptionHandler) {
        // Cleared first, so the spinner appears and keep is disabled until the processed page is
        // in place.
        isImageLoaded.value = false
        page.value = viewModel.processPage(update)
        isImageLoaded.value = true
    }

    /**
     * Waits for the processing job through join, so isRotating covers the full reprocess of the
     * page rotated one step left.
     */
    private fun rotatePage() = lifecycleScope.launch(exceptionHandler) {
        isRotating.value = true
        processPage(page.value.rotatedLeft()).join()
        isRotating.value = false
    }

    /**
     * The page is added to the view model before the activity reacts, so whatever onPageKept does
     * next already sees it.
     */
    private fun keepPage() {
        viewModel.addPage(page.value)
        scanActivity.onPageKept()
    }

    /**
     * Retake goes back to the camera; without a camera, leaving cancels the flow.
     */
    private fun leavePage() {
        // The page's images are discarded before the fragment closes, because a page that is left
        // is never added to the view model.
        page.value.deleteImages()
        scanActivity.closeCurrentFragment()
    }

    companion object {
        /**
         * Public so the crop screen can post its answer under it; the listener in onCreate reads
         * RESULT_CANCELED and RESULT_PAGE from that bundle.
         */
        const val RECROP_REQUEST_KEY = "POST_PROCESSING_RECROP_REQUEST"
        private const val PAGE_KEY = "page"

        /**
         * Passing the page through the arguments lets the fragment rebuild it after recreation.
         */
        fun newInstance(page: Page): PostProcessingFragment = PostProcessingFragment().apply {
            arguments = bundleOf(PAGE_KEY to page)
        }
    }
}

/**
 * The single action reads retake for a camera source and cancel for every other source, and both
 * call onCloseClick; the title Row holds only a spacer, so no title text is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostProcessingTopBar(scanFlowSource: ScanFlowConfiguration.Source, onCloseClick: () -> Unit) {
    TopAppBar(
        title = {
            Row {
                Spacer(modifier = Modifier.weight(1f))
            }
        },
        actions = {
            TextButton(
                modifier = Modifier.testTag("retake_button"),
                onClick = onCloseClick
            ) {
                Text(
                    stringResource(
                        when (scanFlowSource) {
                            ScanFlowConfiguration.Source.CAMERA -> R.string.gssdk_action_retake
                            else -> R.string.gssdk_action_cancel
                        }
                    )
                )
            }
        }
    )
}

/**
 * Switches between the action toolbar and the filter toolbar; it takes State holders rather than
 * plain values, so reading them here recomposes the bar when the fragment updates them.
 */
@Composable
fun PostProcessingBottomBar(
    page: State<Page>,
    onKeepClick: () -> Unit,
    onFilterChanged: (ScanFlowConfiguration.Filter) -> Unit,
    onDistortionClick: () -> Unit,
    onRecropClick: () -> Unit,
    onRotateClick: () -> Unit,
    visibleActions: EnumSet<ScanFlowConfiguration.Action>,
    filters: List<ScanFlowConfiguration.Filter>,
    isImageLoaded: State<Boolean>,
    isRotating: State<Boolean>,
    filterPreviewTransformationProvider: (ScanFlowConfiguration.Filter, Page) -> BitmapTransformation?
) {
    // Saveable, so filter editing stays open across configuration changes.
    var isEditingFilter by rememberSaveable { mutableStateOf(false) }

    Surface {
        if (isEditingFilter) {
            // A chosen filter goes straight to onFilterChanged, which starts reprocessing;
            // hideFilterToolbar returns to the action toolbar.
            FilterToolbar(
                page = page.value,
                filters = filters,
                filterPreviewTransformationProvider = filterPreviewTransformationProvider,
                onFilterSelected = onFilterChanged,
                hideFilterToolbar = { isEditingFilter = false }
            )
        } else {
            ActionToolbar(
                onKeepClick,
                onEditFilterClick = { isEditingFilter = true },
                onDistortionClick,
                onRecropClick,
                onRotateClick,
                visibleActions,
                isImageLoaded.value,
                isRotating.value,
                page.value.curvatureCorrectionMode
            )
        }
    }

    // Back leaves filter editing instead of the screen
    BackHandler(enabled = isEditingFilter) { isEditingFilter = false }
}

/**
 * Lays out the optional actions in one row and the keep button centred below it; each visible
 * action has weight 1f, so the buttons that are present share the row width equally.
 */
@Composable
private fun ActionToolbar(
    onKeepClick: () -> Unit,
    onEditFilterClick: () -> Unit,
    onDistortionClick: () -> Unit,
    onRecropClick: () -> Unit,
    onRotateClick: () -> Unit,
    visibleActions: EnumSet<ScanFlowConfiguration.Action>,
    isImageLoaded: Boolean,
    isRotating: Boolean,
    mode: ScanFlowConfiguration.CurvatureCorrectionMode
) {
    Column(
        modifier = Modifier.padding(
            horizontal = 8.dp,
            vertical = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {

            // Enabled only once the image is loaded, like keep.
            if (visibleActions.contains(ScanFlowConfiguration.Action.EDIT_FILTER)) {
                PageActionButton(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("filter_button"),
                    onClick = onEditFilterClick,
                    iconResId = R.drawable.baseline_photo_filter_24,
                    labelResId = R.string.gssdk_action_filters,
                    enabled = isImageLoaded
                )
            }

            // Shown whatever visibleActions contains, and enabled even while a page is loading.
            PageActionButton(
                modifier = Modifier
                    .weight(1f)
                    .testTag("recrop_button"),
                onClick = onRecropClick,
                iconResId = R.drawable.ic_crop_white_24dp,
                labelResId = R.string.gssdk_action_recrop,
            )

            // The button is given the current mode to display; toggling cycles it through the
            // fragment's onDistortionClick.
            if (visibleActions.contains(ScanFlowConfiguration.Action.CORRECT_DISTORTION)) {
                DistortionCorrectionButton(
                    curvatureCorrectionMode = mode,
                    onToggle = onDistortionClick,
                    modifier = Modifier.weight(1f)
                )
            }

            // Disabled only during a rotation, not while other processing runs.
            if (visibleActions.contains(ScanFlowConfiguration.Action.ROTATE)) {
                PageActionButton(
                    modifier = Modifier.weight(1f),
                    onClick = onRotateClick,
                    iconResId = R.drawable.ic_rotate_left_white_24dp,
                    labelResId = R.string.gssdk_action_rotate,
                    enabled = !isRotating,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Disabled until the image is loaded, so a page cannot be kept before processing
            // returns.
            FilledIconButton(
                modifier = Modifier.testTag("keep_button"),
                onClick = onKeepClick,
                enabled = isImageLoaded,
                content = {
                    Text(
                        stringResource(R.string.gssdk_action_keep),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
    }
}

@Preview(device = "id:pixel_7_pro")
@Composable
private fun PostProcessingTopBarPreview() {
    // Uses the camera source, so the preview shows the retake label.
    ScanFlowTheme(ScanFlowConfiguration()) {
        PostProcessingTopBar(
            scanFlowSource = ScanFlowConfiguration.Source.CAMERA,
            onCloseClick = {},
        )
    }
}

@Preview(device = "id:pixel_7_pro")
@Composable
private fun PostProcessingBottomBarPreview() {
    ScanFlowTheme(ScanFlowConfiguration()) {
        // Every action is visible and the image counts as loaded, so all buttons render enabled.
        PostProcessingBottomBar(
            remember { mutableStateOf(Page(File("original.jpg"))) },
            onKeepClick = { },
            onFilterChanged = { _ -> },
            onDistortionClick = {},
            onRecropClick = { },
            onRotateClick = { },
            visibleActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java),
            filters = ScanFlowConfiguration.DefaultFilters,
            isImageLoaded = remember { mutableStateOf(true) },
            isRotating = remember { mutableStateOf(false) },
            filterPreviewTransformationProvider = { _, _ -> null },
        )
    }
}

@Preview(device = "id:pixel_7_pro")
@Composable
private fun PostProcessingBottomBarPreview_disabled() {
    ScanFlowTheme(ScanFlowConfiguration()) {
        // Recrop, distortion and rotate still render enabled here, because none of them depends on
        // isImageLoaded.
        PostProcessingBottomBar(
            remember { mutableStateOf(Page(File("original.jpg"))) },
            onKeepClick = { },
            onFilterChanged = { _ -> },
            onDistortionClick = {},
            onRecropClick = { },
            onRotateClick = { },
            visibleActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java),
            filters = ScanFlowConfiguration.DefaultFilters,
            isImageLoaded = remember { mutableStateOf(false) }, // Unable to filter or keep
            isRotating = remember { mutableStateOf(false) },
            filterPreviewTransformationProvider = { _, _ -> null },
        )
    }
}

@Preview(device = "id:pixel_7_pro")
@Composable
private fun PostProcessingBottomBarPreview_fewerActions() {
    ScanFlowTheme(ScanFlowConfiguration()) {
        // Only the filter action is requested, yet recrop still appears next to it, as it is not
        // gated by visibleActions.
        PostProcessingBottomBar(
            remember { mutableStateOf(Page(File("original.jpg"))) },
            onKeepClick = { },
            onFilterChanged = { _ -> },
            onDistortionClick = {},
            onRecropClick = { },
            onRotateClick = { },
            visibleActions = EnumSet.of(ScanFlowConfiguration.Action.EDIT_FILTER),
            filters = ScanFlowConfiguration.DefaultFilters,
            isImageLoaded = remember { mutableStateOf(true) },
            isRotating = remember { mutableStateOf(false) },
            filterPreviewTransformationProvider = { _, _ -> null },
        )
    }
}
