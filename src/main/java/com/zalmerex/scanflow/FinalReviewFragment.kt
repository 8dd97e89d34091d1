/*
 * Shows the last step of the scan flow, where the user pages through or grid-views the scanned
 * pages, goes back to edit one, or submits. The fragment hosts FinalReviewScreen in a ComposeView,
 * feeds it the page list from the activity-scoped view model, and wires its callbacks to
 * ScanActivity navigation. The top bar's back button goes through the activity's back dispatcher,
 * so system back and on-screen back both end in goBack. FinalReviewScreen keeps the display mode
 * and pager position itself, while the top and bottom bars only pass clicks upward.
 */
package com.zalmerex.scanflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zalmerex.R
import com.zalmerex.scanflow.FinalReviewFragment.FinalReviewAction
import com.zalmerex.scanflow.FinalReviewFragment.FinalReviewMode
import com.zalmerex.ui.compose.PageCarousel
import java.io.File
import kotlinx.coroutines.launch

/**
 * scanActivity casts the host activity directly, so this fragment must be attached to a
 * ScanActivity.
 */
internal class FinalReviewFragment : Fragment() {
    /**
     * Pager shows one page at a time in a carousel, and GridView shows all pages at once; tapping
     * a page in the grid switches back to Pager on that page.
     */
    enum class FinalReviewMode {
        Pager,
        GridView
    }

    /**
     * Activity-scoped, so the page list is the one held for the whole ScanActivity rather than a
     * copy owned by this fragment.
     */
    private val viewModel: ScanFlowViewModel by activityViewModels()

    private val scanConfiguration by lazy { viewModel.scanConfiguration }

    private val scanActivity: ScanActivity
        get() = activity as ScanActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties the composition to the fragment's view lifecycle, so it is disposed when the view
        // is destroyed rather than when the window detaches.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            // Each callback is wrapped in remember, keyed on the fragment, activity or dispatcher,
            // so recompositions caused by a new page list pass the same lambda instances to
            // FinalReviewScreen.
            ScanFlowTheme(configuration = scanConfiguration) {
                // onBackClick goes through the dispatcher, so it reaches the callback registered in
                // onViewCreated and runs goBack.
                FinalReviewScreen(
                    pages = viewModel.pages.collectAsState().value,
                    editPages = remember(this@FinalReviewFragment) {
                        { index: Int -> scanActivity.displayReviewFragment(index) }
                    },
                    finishScanFlow = scanActivity.let { activity ->
                        remember(activity) { activity::validateFinalReviewScreen }
                    },
                    onBackClick = requireActivity().onBackPressedDispatcher.let { dispatcher ->
                        remember(dispatcher) { dispatcher::onBackPressed }
                    }
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against the view lifecycle owner, so the callback is only active while this
        // fragment's view exists and is removed with it.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            goBack()
        }
        // The page list is checked once when the view is created; if it is empty there is nothing
        // to review, so the fragment closes itself.
        viewLifecycleOwner.lifecycleScope.launch {
            if (viewModel.pages.value.isEmpty()) {
                scanActivity.closeCurrentFragment()
            }
        }
    }

    /**
     * When canAddPageFromCamera returns false, the last page in the list is deleted by its id
     * before the fragment closes. last() throws if the page list is empty.
     */
    private fun goBack() {
        if (!viewModel.canAddPageFromCamera()) {
            viewModel.deletePages(setOf(viewModel.pages.value.last().id))
        }
        scanActivity.closeCurrentFragment()
    }

    /**
     * Events sent by the top bar. FinalReviewScreen forwards GoBack to onBackClick and applies
     * ChangeMode to its own saved mode state.
     */
    sealed interface FinalReviewAction {
        data object GoBack : FinalReviewAction
        data class ChangeMode(val reviewMode: FinalReviewMode) :
            FinalReviewAction
    }

    companion object {
        fun newInstance(): FinalReviewFragment = FinalReviewFragment()
    }
}

/**
 * Preview sample with one page, which makes FinalReviewScreen start in Pager mode.
 */
val previewPage = listOf(Page(File("original_0.jpg"), File("enhanced_0.jpg")))
/**
 * Preview sample with three pages, which makes FinalReviewScreen start in GridView mode. The files
 * are only names and are not read here.
 */
val previewPages: List<Page> = (0..2).map { index ->
    Page(
        originalImage = File("original_$index.jpg"),
        enhancedImage = File("enhanced_$index.jpg"),
    )
}

/**
 * Holds the display mode and pager position itself, and reports edit, submit and back to its
 * caller through the lambdas.
 */
@Composable
fun FinalReviewScreen(
    pages: List<Page>,
    editPages: (pageIndex: Int) -> Unit,
    finishScanFlow: () -> Unit,
    onBackClick: () -> Unit,
) {
    // An empty list draws nothing.
    if (pages.isEmpty()) {
        return
    }

    // The starting mode is picked from the page count at first composition: one page opens in
    // Pager, and three open in GridView. rememberSaveable keeps the user's later choice across
    // configuration changes, and the mode is not recomputed when the page count changes.
    var finalReviewMode by rememberSaveable {
        mutableStateOf(if (pages.size == 1) FinalReviewMode.Pager else FinalReviewMode.GridView)
    }
    // pageCount is passed as a lambda that reads the current list, so the pager follows deletions
    // without creating a new state.
    val pagerState = rememberPagerState(0, pageCount = { pages.size })
    val scope = rememberCoroutineScope()

    // Keeps the pager within bounds when pages are removed
    LaunchedEffect(pages.size) {
        // Runs again whenever the count changes. For example, if the pager is on index 3 of four
        // pages and one is deleted, lastIndex becomes 2 and the pager moves to index 2.
        if(pages.isNotEmpty() && pagerState.currentPage > pages.lastIndex) {
            pagerState.scrollToPage(pages.lastIndex)
        }
    }

    Scaffold(
        topBar = {
            FinalReviewTopBar(
                title = stringResource(R.string.gssdk_review_and_submit),
                gridViewEnabled = pages.size > 1,
                finalReviewMode = finalReviewMode,
                onAction = { action ->
                    when (action) {
                        FinalReviewAction.GoBack -> {
                            onBackClick()
                        }

                        is FinalReviewAction.ChangeMode -> {
                            // Only the mode changes here; pagerState is kept, so switching back to
                            // Pager shows the same page as before.
                            finalReviewMode = action.reviewMode
                        }
                    }
                }
            )
        },
        bottomBar = {
            FinalReviewBottomBar(
                finalReviewMode,
                pages,
                pagerState,
                editPages,
                finishScanFlow
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        when (finalReviewMode) {
            FinalReviewMode.Pager -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center
                ) {

                    PageCarousel(
                        pages = pages,
                        state = pagerState
                    )
                }
            }

            // The box is not padded here; PageGrid gets innerPadding as contentPadding instead.
            FinalReviewMode.GridView -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The mode switches to Pager at once, and the scroll runs in a coroutine
                    // because scrollToPage suspends. For example, tapping the second page's id
                    // gives index 1.
                    PageGrid(
                        pages = pages,
                        onPageClick = { pageId ->
                            scope.launch {
                                val pageIndex = pages.indexOfFirst { page -> page.id == pageId }

                                pagerState.scrollToPage(pageIndex)
                            }
                            finalReviewMode = FinalReviewMode.Pager
                        },
                        contentPadding = innerPadding
                    )
                }
            }
        }
    }
}

/**
 * Edit opens the page under review, and Submit calls finishScanFlow. The bar is padded for the
 * system bars and display cutout on the bottom and sides, on top of its 24dp margins.
 */
@Composable
internal fun FinalReviewBottomBar(
    mode: FinalReviewMode,
    pages: List<Page>,
    pagerState: PagerState,
    editPages: (pageIndex: Int) -> Unit,
    finishScanFlow: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 24.dp)
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        TextButton(
            modifier = Modifier.testTag("finalReview_edit_button"),
            onClick = {
                when (mode) {
                    FinalReviewMode.Pager -> {
                        editPages(pagerState.currentPage)
                    }

                    // The grid has no current page, so edit opens the last page, e.g. index 2 when
                    // there are three pages.
                    FinalReviewMode.GridView -> {
                        editPages(pages.lastIndex)
                    }
                }
            },
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.primary,
            ),
        ) { Text(stringResource(R.string.gssdk_action_edit)) }

        Button(
            onClick = { finishScanFlow() },
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp),
        ) { Text(stringResource(R.string.gssdk_action_submit)) }
    }
}

/**
 * Back always sends GoBack, and the action slot shows the button for the other mode. In Pager mode
 * the grid button is disabled when gridViewEnabled is false, which FinalReviewScreen passes for a
 * single page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FinalReviewTopBar(
    title: String,
    gridViewEnabled: Boolean,
    finalReviewMode: FinalReviewMode,
    onAction: (FinalReviewAction) -> Unit
) {
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        navigationIcon = {
            IconButton(
                onClick = { onAction(FinalReviewAction.GoBack) },
                content = BackIcon,
            )
        },
        actions = {
            when (finalReviewMode) {
                FinalReviewMode.Pager -> {
                    IconButton(
                        onClick = {
                            onAction(FinalReviewAction.ChangeMode(FinalReviewMode.GridView))
                        },
                        enabled = gridViewEnabled,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.baseline_grid_view_24),
                            contentDescription = stringResource(R.string.gssdk_action_show_grid_view),
                        )
                    }
                }

                FinalReviewMode.GridView -> {
                    IconButton(
                        onClick = {
                            onAction(FinalReviewAction.ChangeMode(FinalReviewMode.Pager))
                        },
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.outline_view_array_24),
                            contentDescription = stringResource(R.string.gssdk_action_show_list_view),
                        )
                    }
                }
            }
        }
    )
}

/**
 * Drawn once for each value from FinalReviewPreviewProvider, inside ProvidePreviewBitmapHandler,
 * with callbacks that do nothing.
 */
@Preview
@Composable
private fun FinalReviewScreenPreview(
    @PreviewParameter(FinalReviewPreviewProvider::class)
    data: FinalReviewPreviewData
) {
    ProvidePreviewBitmapHandler {
        ScanFlowTheme(configuration = ScanFlowConfiguration()) {
            FinalReviewScreen(
                pages = data.pages,
                editPages = {},
                finishScanFlow = {},
                onBackClick = {},
            )
        }
    }
}
