package com.zalmerex.scanflow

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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import androidx.compose.ui.unit.dp
import com.zalmerex.R
import com.zalmerex.ui.compose.PageCarousel
import java.io.File
import java.util.EnumSet

// region Preview data

private class ReviewPreviewData(
    val pages: List<Page>,
    val initialPageIndex: Int,
    val visibleActions: EnumSet<ScanFlowConfiguration.Action>,
    val initialFilterDisplay: Boolean = false,
    val isProcessing: Boolean = false,
)

/**
 * Covers the action toolbar, the filter toolbar opened from the start, a page with distortion
 * correction enabled, and every action with the progress indicator.
 */
private class ReviewPreviewProvider : PreviewParameterProvider<ReviewPreviewData> {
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

private val previewPages =
    List(3) { i ->
        Page(File("original_$i.jpg"), enhancedImage = File("enhanced_$i.jpg"))
    }

/**
 * Only the page at index 1 has correction enabled, which is why its preview case opens on that
 * index.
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
    // Returning before anything else matters: with no pages, lastIndex is -1 and coerceIn(0, -1)
    // would throw because the range is empty.
    if (pages.isEmpty()) return

    // An out-of-range start index is clamped rather than rejected: 5 with 3 pages opens on index
    // 2, and -1 opens on index 0.
    val safeInitialPageIndex = initialPageIndex.coerceIn(0, pages.lastIndex)
    // The page count is read through the lambda, so the pager follows the list size as pages are
    // removed.
    val pagerState = rememberPagerState(initialPage = safeInitialPageIndex) { pages.size }
    // After a deletion the pager can still report the old index for a frame until the effect below
    // scrolls back. With 3 pages showing index 2, deleting leaves 2 pages and currentPage 2, which
    // is clamped to 1 here so pages[currentPageIndex] stays in range.
    val currentPageIndex = pagerState.currentPage.coerceIn(0, pages.lastIndex)

    // Keep the pager within bounds when pages get removed
    val pageCount = pages.size
    // Keyed on the count only, so this runs again when a page is added or removed, not when a
    // page's contents change.
    LaunchedEffect(pageCount) {
        if (pages.isNotEmpty() && pagerState.currentPage > pages.lastIndex) {
            pagerState.scrollToPage(pages.lastIndex)
        }
    }

    val backgroundColor = MaterialTheme.colorScheme.background
    // The title is one-based, so index 0 of 3 is shown as page 1 of 3. Editing is enabled only
    // when there is more than one page. The toolbar callbacks resolve the page from
    // currentPageIndex when clicked, so they act on the page on screen.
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
            // The carousel shares pagerState with the title and toolbar, so swiping changes which
            // page the title and actions refer to.
            PageCarousel(
                pages = pages,
                pagerState = pagerState,
            )
            // The indicator is drawn on top of the carousel, centred by the Box.
            if (isProcessing) {
                CircularProgressIndicator()
            }
        }
    }
}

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
 * Switches between the action toolbar and the filter toolbar for the current page.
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
    // Saved across configuration changes. initialFilterDisplay only seeds the first value, and the
    // flag is not keyed on the page, so the filter toolbar stays open while swiping between pages.
    var displayFilterToolbar by rememberSaveable { mutableStateOf(initialFilterDisplay) }
    if (displayFilterToolbar) {
        FilterToolbar(
            page = page,
            filters = filters,
            modifier = modifier,
            previewTransformation = filterPreviewTransformationProvider,
            onFilterSelected = onFilterSelected,
            onCancel = { displayFilterToolbar = false },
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
    // Back closes the filter toolbar only while it is shown. Otherwise the handler is disabled and
    // back goes to the enclosing handlers.
    BackHandler(enabled = displayFilterToolbar) { displayFilterToolbar = false }
}

/**
 * Row of per-page actions. Filter and distortion correction depend on visibleActions, while recrop
 * and delete are always present.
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
        // Each visible button takes weight 1f, so hidden actions let the rest share the row
        // equally.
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
            // Recrop is always shown. ROTATE only swaps its icon, since rotation is reached
            // through the same button.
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
            // The button reflects the curvature correction mode of the page currently shown.
            if (visibleActions.contains(ScanFlowConfiguration.Action.CORRECT_DISTORTION)) {
                DistortionCorrectionButton(
                    curvatureCorrectionMode = page.curvatureCorrectionMode,
                    onClick = onDistortionClick,
                    modifier = Modifier.weight(1f),
                )
            }
            // Delete is always shown. The test tag lets UI tests find it.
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

@Preview(showBackground = true)
@Composable
private fun ReviewScreenPreview(
    @PreviewParameter(ReviewPreviewProvider::class) data: ReviewPreviewData,
) {
    ProvidePreviewBitmapHandler {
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
