/*
 * Shows the pages captured by the scan flow for review, one at a time in a pager, with toolbars to
 * change a page's filter, cycle its distortion correction, recrop, delete or open the edit screen.
 * The page list lives in the activity-scoped ScanFlowViewModel; the fragment collects its pages
 * flow and feeds it to ReviewScreen, which hands button presses back as callbacks with the page
 * under the pager. Filter and distortion changes copy the page, run it through
 * viewModel.processPage in a coroutine and store the result with updatePage, while isProcessing
 * blocks further such changes and shows a spinner. Recrop results come back through a fragment
 * result listener under RECROP_REQUEST_KEY, and the fragment closes itself when the page list
 * becomes empty.
 */
package com.zalmerex.scanflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalmerex.R
import com.zalmerex.ui.compose.PageCarousel
import java.io.File
import java.util.EnumSet
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * Create instances through newInstance: requireArguments throws when the fragment has no arguments
 * bundle, and the initial page index is read from it.
 */
class ReviewFragment : Fragment() {
    /**
     * Scoped to the activity, so this fragment and any other fragment of the same activity that
     * asks for it this way get the same instance and the same page list.
     */
    private val viewModel by activityViewModels<ScanFlowViewModel>()
    /**
     * Lazy so the view model is not touched before the fragment is attached; the first read
     * happens while building the view.
     */
    private val scanConfiguration by lazy { viewModel.scanConfiguration }
    /**
     * Read on first composition; a bundle without the key yields 0, and ReviewScreen clamps
     * out-of-range values anyway.
     */
    private val initialPageIndex by lazy { requireArguments().getInt("initialPageIndex") }
    /**
     * Compose state held by the fragment, so reading it inside setContent recomposes the screen
     * when it flips; it is not saved, so a recreated fragment starts at false.
     */
    private val isProcessing = mutableStateOf(false)

    /**
     * Attached only to the coroutines launched by processPageUpdate, so any failure in processing
     * or storing a page ends the whole scan activity with that error.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        getScanActivity().finishWithError(exception)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener is scoped to the activity's lifecycle rather than this fragment's, so a recrop
        // result arrives while this screen is stopped; onDestroy clears it.
        parentFragmentManager.setFragmentResultListener(RECROP_REQUEST_KEY, requireActivity()) { _, data ->
            if (data.getBoolean("RESULT_CANCELED")) {
                // Handle result cancellation
                getScanActivity().closeCurrentFragment()
                // Both branches close the current fragment after handling the result; a canceled
                // result leaves the page list untouched.
                return@setFragmentResultListener
            }

            // A result that is not canceled must carry the page under RESULT_PAGE, otherwise the
            // !! throws a NullPointerException.
            val page = BundleCompat.getParcelable(data, "RESULT_PAGE", Page::class.java)!!

            // The recropped page goes back to the shared view model, whose pages flow feeds this
            // screen's composition.
            viewModel.updatePage(page)

            getScanActivity().closeCurrentFragment()
        }
    }

    override fun onDestroy() {
        // The listener was bound to the activity's lifecycle, which outlives this fragment, so
        // without this a later result under the same key could reach a destroyed fragment.
        parentFragmentManager.clearFragmentResultListener(RECROP_REQUEST_KEY)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed, for example on the back stack, and rebuilt with the next view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ScanFlowTheme(scanConfiguration) {
                    // collectAsState subscribes for as long as this composition lives; any new
                    // list from the view model recomposes ReviewScreen with it.
                    val pages = viewModel.pages.collectAsState().value

                    // Each toolbar action maps to a fragment method below; edit and close go
                    // straight to the hosting activity.
                    ReviewScreen(
                        pages = pages,
                        initialPageIndex = initialPageIndex,
                        filters = scanConfiguration.availableFilters,
                        filterPreviewTransformationProvider = { filter, page ->
                            viewModel.createFilterPreviewTransformation(page, filter)
                        },
                        visibleActions = scanConfiguration.postProcessingActions,
                        isProcessing = isProcessing.value,
                        onFilterSelected = ::applyFilter,
                        onDistortionClick = ::toggleDistortionCorrection,
                        onRecropClick = ::recrop,
                        onDeleteClick = ::deletePage,
                        onEditClick = { getScanActivity().displayEditPagesFragment() },
                        onCloseClick = { getScanActivity().closeCurrentFragment() },
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collects on the view's lifecycle scope, restarting each time the view reaches STARTED
        // and cancelling when it stops, so the empty check runs again with the current list on
        // return.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pages.collect { pages ->
                    // Close the fragment if pages are empty
                    // This is to handle the case when the delete button is pressed for the last remaining page
                    if (pages.isEmpty()) {
                        // ReviewScreen renders nothing for an empty list, so the screen stays
                        // blank only until the activity removes the fragment.
                        getScanActivity().closeCurrentFragment()
                    }
                }
            }
        }
    }

    /**
     * Throws if the fragment is not attached to a ScanActivity, including after it is detached.
     */
    private fun getScanActivity(): ScanActivity = activity as ScanActivity

    private fun deletePage(index: Int) {
        // The index is ReviewScreen's clamped pager position; removing the last page empties the
        // list and triggers the close in onViewCreated.
        viewModel.deletePageAt(index)
    }

    private fun recrop(page: Page) {
        // Passing RECROP_REQUEST_KEY makes the border detection screen's result arrive at the
        // listener registered in onCreate.
        getScanActivity().displayBorderDetectionFragment(page, RECROP_REQUEST_KEY)
    }

    private fun applyFilter(page: Page, filter: ScanFlowConfiguration.Filter) {
        // Ignored while a page is being processed, and when the chosen filter is already applied,
        // so tapping the active filter starts no new processing.
        if (isProcessing.value || page.filter == filter) {
            return
        }

        val updatedPage = page.copy(filter = filter)
        processPageUpdate(updatedPage)
    }

    private fun toggleDistortionCorrection(page: Page) {
        if (isProcessing.value) {
            return
        }

        val curvatureCorrectionMode = page.curvatureCorrectionMode
        val entries = ScanFlowConfiguration.CurvatureCorrectionMode.entries

        // Steps to the next mode in declaration order and wraps at the end; with three entries,
        // ordinal 2 gives (2 + 1) % 3 = 0, the first entry.
        val newCorrectionMode = entries[(curvatureCorrectionMode.ordinal + 1) % entries.size]
        val updatedPage = page.copy(curvatureCorrectionMode = newCorrectionMode)
        processPageUpdate(updatedPage)
    }

    /**
     * Runs on the fragment's lifecycle scope rather than the view's, so processing survives view
     * recreation but is cancelled when the fragment is destroyed.
     */
    private fun processPageUpdate(page: Page) = lifecycleScope.launch(exceptionHandler) {
        // Set before the suspending call so that the guards in applyFilter and
        // toggleDistortionCorrection reject taps while this page is processed; it is reset only
        // after the update succeeds.
        isProcessing.value = true
        val updatedPage = viewModel.processPage(page)
        viewModel.updatePage(updatedPage)
        isProcessing.value = false
    }

    companion object {
        const val RECROP_REQUEST_KEY = "REVIEW_RECROP_REQUEST"

        /**
         * The only place the initial page index argument is written; the key must match the one
         * read by initialPageIndex.
         */
        fun newInstance(initialPageIndex: Int): ReviewFragment {
            return ReviewFragment().apply {
                arguments = bundleOf("initialPageIndex" to initialPageIndex)
            }
        }
    }
}

// region Preview data

private class ReviewPreviewProvider : PreviewParameterProvider<ReviewPreviewData> {
    /**
     * Four preview states: the action toolbar, the filter toolbar already open, the second page
     * with distortion correction on, and every action shown with the spinner.
     */
    override val values =
        sequenceOf(
            ReviewPreviewData(
                pages = previewPages,
                initialPageIndex = 0,
                visibleActions =
                    EnumSet.of(
                        ScanFlowConfiguration.Action.EDIT_FILTER,
                        ScanFlowConfiguration.Action.CORRECT_DISTORTION,
                        ScanFlowConfiguration.Action.ROTATE,
                    ),
            ),
            ReviewPreviewData(
                pages = previewPages,
                initialPageIndex = 0,
                visibleActions =
                    EnumSet.of(
                        ScanFlowConfiguration.Action.EDIT_FILTER,
                        ScanFlowConfiguration.Action.CORRECT_DISTORTION,
                        ScanFlowConfiguration.Action.ROTATE,
                    ),
                initialFilterDisplay = true,
            ),
            ReviewPreviewData(
                pages = previewPagesWithDistortionEnabled,
                initialPageIndex = 1,
                visibleActions =
                    EnumSet.of(
                        ScanFlowConfiguration.Action.EDIT_FILTER,
                        ScanFlowConfiguration.Action.CORRECT_DISTORTION,
                        ScanFlowConfiguration.Action.ROTATE,
                    ),
            ),
            ReviewPreviewData(
                pages = previewPages,
                initialPageIndex = 0,
                visibleActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java),
                isProcessing = true,
            ),
        )
}

/**
 * Only the middle page has correction ENABLED, so the preview starting at index 1 shows the
 * distortion button in its enabled state.
 */
private val previewPagesWithDistortionEnabled =
    List(3) { i ->
        Page(
            File("original_$i.jpg"),
            enhancedImage = File("enhanced_$i.jpg"),
            curvatureCorrectionMode =
                if (i == 1) {
                    ScanFlowConfiguration.CurvatureCorrectionMode.ENABLED
                } else {
                    ScanFlowConfiguration.CurvatureCorrectionMode.DISABLED
                },
        )
    }

// endregion

// region Composables

@Composable
internal fun ReviewScreen(
    pages: List<Page>,
    initialPageIndex: Int,
    filters: List<ScanFlowConfiguration.Filter>,
    filterPreviewTransformationProvider: (ScanFlowConfiguration.Filter, Page) -> BitmapTransformation,
    visibleActions: EnumSet<ScanFlowConfiguration.Action>,
    initialFilterDisplay: Boolean = false,
    isProcessing: Boolean,
    onFilterSelected: (Page, ScanFlowConfiguration.Filter) -> Unit,
    onDistortionClick: (Page) -> Unit,
    onRecropClick: (Page) -> Unit,
    onDeleteClick: (Int) -> Unit,
    onEditClick: () -> Unit,
    onCloseClick: () -> Unit,
) {
    // Draws nothing for an empty list, which also keeps the lastIndex clamps below from getting an
    // empty range.
    if (pages.isEmpty()) return

    // Clamps the requested start into the list; with 3 pages, 5 becomes 2 and -1 becomes 0.
    val safeInitialPageIndex = initialPageIndex.coerceIn(0, pages.lastIndex)
    val pagerState = rememberPagerState(initialPage = safeInitialPageIndex) { pages.size }
    // After a deletion the pager can briefly point past the end before the effect below scrolls it
    // back; with 3 pages at index 2, deleting the last leaves currentPage at 2 and this gives 1,
    // keeping pages[currentPageIndex] in range.
    val currentPageIndex = pagerState.currentPage.coerceIn(0, pages.lastIndex)

    // Keep the pager within bounds when pages get removed
    val pageCount = pages.size
    // Keyed on the page count, so it reruns only when pages are added or removed, not when a
    // page's content changes.
    LaunchedEffect(pageCount) {
        if (pages.isNotEmpty() && pagerState.currentPage > pages.lastIndex) {
            pagerState.scrollToPage(pages.lastIndex)
        }
    }

    val backgroundColor = MaterialTheme.colorScheme.background
    // The top bar shows a 1-based position and the total, and enables Edit only with more than one
    // page.
    Scaffold(
        topBar = {
            ReviewTopBar(
                title = stringResource(R.string.gssdk_page_count, currentPageIndex + 1, pages.size),
                isEditButtonEnabled = pages.size > 1,
                onCloseClick = onCloseClick,
                onEditClick = onEditClick,
            )
        },
        bottomBar = {
            val bottomBarInsets =
                WindowInsets.systemBars
                    .union(WindowInsets.displayCutout)
                    .only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
            ReviewBottomToolbar(
                page = pages[currentPageIndex],
                visibleActions = visibleActions,
                filters = filters,
                filterPreviewTransformationProvider = filterPreviewTransformationProvider,
                modifier =
                    Modifier
                        .windowInsetsPadding(bottomBarInsets),
                initialFilterDisplay = initialFilterDisplay,
                onFilterSelected = { filter -> onFilterSelected(pages[currentPageIndex], filter) },
                onDistortionClick = { onDistortionClick(pages[currentPageIndex]) },
                onRecropClick = { onRecropClick(pages[currentPageIndex]) },
                onDeleteClick = { onDeleteClick(currentPageIndex) },
            )
        },
        containerColor = backgroundColor,
    ) { paddingValues ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            contentAlignment = Alignment.Center,
        ) {
            // Shares pagerState with the bars, so swiping changes currentPage, which drives the
            // title and the page that the toolbar actions apply to.
            PageCarousel(
                pages = pages,
                state = pagerState,
            )
            if (isProcessing) {
                // Drawn over the carousel and centred by the Box's content alignment.
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Only forwards taps to the close and edit callbacks; whether Edit is enabled is decided by the
 * caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReviewTopBar(
    title: String,
    isEditButtonEnabled: Boolean,
    onCloseClick: () -> Unit,
    onEditClick: () -> Unit,
) {
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        navigationIcon = {
            IconButton(onClick = onCloseClick) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                )
            }
        },
        actions = {
            IconButton(
                onClick = onEditClick,
                enabled = isEditButtonEnabled,
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = null,
                )
            }
        },
    )
}

/**
 * Switches between the action toolbar and the filter toolbar with one saveable flag, so the choice
 * survives configuration changes; initialFilterDisplay is only the starting value. The flag is not
 * tied to a page, so swiping keeps the filter toolbar open for the next page.
 */
@Composable
private fun ReviewBottomToolbar(
    page: Page,
    visibleActions: EnumSet<ScanFlowConfiguration.Action>,
    filters: List<ScanFlowConfiguration.Filter>,
    filterPreviewTransformationProvider: (ScanFlowConfiguration.Filter, Page) -> BitmapTransformation,
    modifier: Modifier = Modifier,
    initialFilterDisplay: Boolean = false,
    onFilterSelected: (ScanFlowConfiguration.Filter) -> Unit,
    onDistortionClick: () -> Unit,
    onRecropClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    var displayFilterToolbar by rememberSaveable { mutableStateOf(initialFilterDisplay) }
    if (displayFilterToolbar) {
        FilterToolbar(
            page = page,
            filters = filters,
            modifier = modifier,
            filterPreviewTransformationProvider = filterPreviewTransformationProvider,
            onFilterSelected = onFilterSelected,
            hideFilterToolbar = { displayFilterToolbar = false },
        )
    } else {
        ReviewActionToolbar(
            page = page,
            visibleActions = visibleActions,
            modifier = modifier,
            onFilterClick = { displayFilterToolbar = true },
            onDistortionClick = onDistortionClick,
            onRecropClick = onRecropClick,
            onDeleteClick = onDeleteClick,
        )
    }
    // Enabled only while the filter toolbar is shown, so Back first returns to the action toolbar
    // instead of leaving the screen.
    BackHandler(enabled = displayFilterToolbar) { displayFilterToolbar = false }
}

/**
 * Recrop and delete always appear; filters and distortion correction depend on visibleActions, and
 * ROTATE only switches the recrop icon. Every shown button has weight 1, so the visible ones share
 * the row's width equally.
 */
@Composable
private fun ReviewActionToolbar(
    page: Page,
    visibleActions: EnumSet<ScanFlowConfiguration.Action>,
    modifier: Modifier = Modifier,
    onFilterClick: () -> Unit,
    onDistortionClick: () -> Unit,
    onRecropClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    Column(
        modifier = modifier.padding(horizontal = 8.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            if (visibleActions.contains(ScanFlowConfiguration.Action.EDIT_FILTER)) {
                PageActionButton(
                    modifier = Modifier.weight(1f),
                    onClick = onFilterClick,
                    iconResId = R.drawable.baseline_photo_filter_24,
                    labelResId = R.string.gssdk_action_filters,
                )
            }
            PageActionButton(
                modifier = Modifier.weight(1f),
                onClick = onRecropClick,
                iconResId =
                    if (visibleActions.contains(ScanFlowConfiguration.Action.ROTATE)) {
                        R.drawable.outline_crop_rotate_24
                    } else {
                        R.drawable.ic_crop_white_24dp
                    },
                labelResId = R.string.gssdk_action_recrop,
            )
            if (visibleActions.contains(ScanFlowConfiguration.Action.CORRECT_DISTORTION)) {
                // Shows the current page's correction mode; the toggle itself is done by the
                // fragment through onDistortionClick.
                DistortionCorrectionButton(
                    curvatureCorrectionMode = page.curvatureCorrectionMode,
                    onToggle = onDistortionClick,
                    modifier = Modifier.weight(1f),
                )
            }
            PageActionButton(
                modifier = Modifier
                    .weight(1f)
                    .testTag("review_delete_button"),
                onClick = onDeleteClick,
                iconResId = R.drawable.baseline_delete_24,
                labelResId = R.string.gssdk_action_delete,
            )
        }
    }
}

/**
 * Renders each ReviewPreviewProvider state with inert callbacks and a no-op filter preview, inside
 * ProvidePreviewBitmapHandler.
 */
@Preview(showBackground = true)
@Composable
private fun ReviewScreenPreview(
    @PreviewParameter(ReviewPreviewProvider::class) data: ReviewPreviewData,
) {
    ProvidePreviewBitmapHandler {
        // A default configuration supplies both the theme and the filter list, so previews show
        // the default filters.
        ScanFlowTheme(ScanFlowConfiguration()) {
            ReviewScreen(
                pages = data.pages,
                initialPageIndex = data.initialPageIndex,
                filters = ScanFlowConfiguration().availableFilters,
                filterPreviewTransformationProvider = { _, _ -> noopTransformation },
                visibleActions = data.visibleActions,
                initialFilterDisplay = data.initialFilterDisplay,
                isProcessing = data.isProcessing,
                onFilterSelected = { _, _ -> },
                onDistortionClick = { },
                onRecropClick = { },
                onDeleteClick = { },
                onEditClick = { },
                onCloseClick = { },
            )
        }
    }
}

// endregion
