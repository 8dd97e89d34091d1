/*
 * Shows the scanned pages in a Compose grid where the user toggles pages into a selection, deletes
 * that selection, or drags pages into a new order, all backed by the activity-scoped
 * ScanFlowViewModel. The fragment collects the view model's page list as state and passes it to
 * EditPagesScreen. EditPagesScreen keeps the selected IDs itself and reports deletions and new
 * orders back through callbacks. The selection is pruned whenever the list of page IDs changes, so
 * IDs of removed pages do not linger. A hint banner at the bottom fades out five seconds after it
 * enters composition.
 */
package com.zalmerex.scanflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalmerex.R
import kotlinx.coroutines.delay
import java.io.File

/**
 * Lets the user select pages to delete them and drag pages to reorder them. Opened by
 * ScanActivity.displayEditPagesFragment; close goes back to the previous screen.
 */
internal class EditPagesFragment : Fragment() {
    /**
     * activityViewModels gives every fragment of the hosting activity that asks for this type the
     * same instance.
     */
    private val viewModel: ScanFlowViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the fragment's view lifecycle rather than to the
        // fragment, so the composition goes away with the view.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            ScanFlowTheme(viewModel.scanConfiguration) {
                // Reading pages through collectAsState recomposes the screen on each new list the
                // view model emits; close is delegated to the hosting ScanActivity.
                EditPagesScreen(
                    pages = viewModel.pages.collectAsState().value,
                    onDeleteSelected = { pageIds -> viewModel.deletePages(pageIds) },
                    onPagesReordered = { pageIds -> viewModel.reorderPages(pageIds) },
                    onCloseClick = { (activity as ScanActivity).closeCurrentFragment() },
                )
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the shared view model.
         */
        fun newInstance(): EditPagesFragment = EditPagesFragment()
    }
}

/**
 * Never changes pages itself: delete hands the selected IDs to onDeleteSelected, and a reorder
 * passes the grid's new ID order straight to onPagesReordered. initialSelectedIds only seeds the
 * selection on first composition.
 */
@Composable
private fun EditPagesScreen(
    pages: List<Page>,
    onDeleteSelected: (Set<String>) -> Unit,
    onPagesReordered: (List<String>) -> Unit,
    initialSelectedIds: List<String> = emptyList(),
    onCloseClick: () -> Unit,
) {
    // Held in rememberSaveable, so the selection survives recomposition and is restored through
    // the saved-state registry.
    var selectedPageIds by rememberSaveable { mutableStateOf(initialSelectedIds) }

    // IDs of the current pages.
    val pageIds = remember(pages) { pages.map { it.id } }

    val hasSelection = selectedPageIds.isNotEmpty()
    // Compares counts only, which relies on toggling never adding an ID twice and on pruning
    // dropping stale IDs; with no pages it is false, so the top bar offers select all rather than
    // clear.
    val allSelected = pages.isNotEmpty() && selectedPageIds.size == pages.size

    // Prune selection when pages are removed
    LaunchedEffect(pageIds) {
        // A set makes each membership test in the filter a hash lookup instead of a list scan.
        val available = pageIds.toSet()
        selectedPageIds = selectedPageIds.filter { it in available }
    }

    // The selection action toggles between all and none: with 20 pages and 3 selected it selects
    // all 20 in page order, and with all 20 selected it clears them. Delete sends the IDs as a set
    // and empties the selection at once, without waiting for the view model's new list.
    Scaffold(
        topBar = {
            EditPagesTopBar(
                hasSelection = hasSelection,
                areAllPagesSelected = allSelected,
                onSelectionActionClick = {
                    selectedPageIds = if (allSelected) emptyList() else pages.map { it.id }
                },
                onDeleteClick = {
                    onDeleteSelected(selectedPageIds.toSet())
                    selectedPageIds = emptyList()
                },
                onCloseClick = onCloseClick,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // A tap removes the page's ID if present and appends it otherwise, so the list keeps
            // tap order and holds no duplicates; the grid receives a set copy for lookups.
            PageGrid(
                pages = pages,
                contentPadding = innerPadding,
                onPageClick = { pageId ->
                    selectedPageIds = if (pageId in selectedPageIds) {
                        selectedPageIds - pageId
                    } else {
                        selectedPageIds + pageId
                    }
                },
                selectedPageIds = selectedPageIds.toSet(),
                showSelectionIndicator = true,
                onReorder = onPagesReordered,
            )

            // Placed after the grid in the Box so it draws on top. The inner padding keeps it
            // clear of the top bar, and the extra 32 dp lifts it off the bottom edge.
            EditPagesReorderBanner(
                modifier = Modifier
                    .padding(innerPadding)
                    .align(Alignment.BottomCenter)
                    .padding(32.dp),
            )
        }
    }
}

/**
 * The visibility flag uses plain remember, not rememberSaveable, so the hint appears again
 * whenever this composable enters composition anew.
 */
@Composable
private fun EditPagesReorderBanner(
    modifier: Modifier = Modifier,
) {
    val contentColor = colorResource(R.color.notice_banner_text)
    val shape = RoundedCornerShape(dimensionResource(R.dimen.notice_banner_corner_radius))
    var isVisible by remember { mutableStateOf(true) }

    // Keyed on Unit, so the five-second timer starts once per entry into composition and
    // recompositions do not restart it.
    LaunchedEffect(Unit) {
        delay(5000L)
        isVisible = false
    }

    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        exit = fadeOut(),
    ) {
        Row(
            modifier = Modifier
                .background(colorResource(R.color.notice_banner_background), shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative, so there is no content description; the text beside it carries the hint.
            Icon(
                painter = painterResource(R.drawable.outline_touch_app_24),
                contentDescription = null,
                tint = contentColor,
            )
            Text(
                text = stringResource(R.string.gssdk_edit_pages_reorder_hint),
                color = contentColor,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}


/**
 * Uses the default MaterialTheme, with no ScanFlowTheme around the screen, for comparison with the
 * light preview.
 */
@Preview(name = "Edit pages", backgroundColor = 0xFF000000, showBackground = true)
@Composable
private fun EditPagesScreenPreview() {
    ProvidePreviewBitmapHandler {
        EditPagesScreen(
            pages = editPagesPreviewPages,
            onDeleteSelected = {},
            onPagesReordered = {},
            onCloseClick = {},
        )
    }
}

@Preview(
    name = "Edit pages - Light Mode",
    backgroundColor = 0xFFFFFFFF,
    showBackground = true,
)
/**
 * Wraps the screen in ScanFlowTheme with a white background and green foreground to check how the
 * screen renders with a custom configuration.
 */
@Composable
private fun EditPagesScreenPreview_light() {
    // Custom colors for the light theme
    val configuration = ScanFlowConfiguration(
        backgroundColor = android.graphics.Color.WHITE,
        foregroundColor = android.graphics.Color.GREEN,
    )

    ProvidePreviewBitmapHandler {
        ScanFlowTheme(configuration = configuration) {
            EditPagesScreen(
                pages = editPagesPreviewPages,
                onDeleteSelected = {},
                onPagesReordered = {},
                onCloseClick = {},
            )
        }
    }
}

/**
 * The selection action swaps both its icon and its accessibility label on areAllPagesSelected.
 * Delete is disabled while nothing is selected, and the title is empty text so only the icons
 * show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditPagesTopBar(
    hasSelection: Boolean,
    areAllPagesSelected: Boolean,
    onSelectionActionClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onCloseClick: () -> Unit,
) {
    val selectionActionIconResId = if (areAllPagesSelected) {
        R.drawable.outline_remove_selection_24
    } else {
        R.drawable.outline_select_all_24
    }
    val selectionActionContentDescriptionResId = if (areAllPagesSelected) {
        R.string.gssdk_action_clear_selection
    } else {
        R.string.gssdk_action_select_all
    }

    TopAppBar(
        title = { Text("") },
        navigationIcon = {
            IconButton(onClick = onCloseClick) {
                Icon(
                    painter = painterResource(R.drawable.ic_close_big),
                    contentDescription = stringResource(R.string.gssdk_action_close),
                )
            }
        },
        actions = {
            IconButton(
                onClick = onDeleteClick,
                enabled = hasSelection,
            ) {
                // Color.Unspecified leaves the drawable's own colors in place instead of tinting
                // it with the bar's content color.
                Icon(
                    painter = painterResource(R.drawable.ic_delete_big),
                    contentDescription = stringResource(R.string.gssdk_action_delete),
                    tint = Color.Unspecified,
                )
            }

            IconButton(onClick = onSelectionActionClick) {
                Icon(
                    painter = painterResource(selectionActionIconResId),
                    contentDescription = stringResource(selectionActionContentDescriptionResId),
                )
            }
        },
    )
}

/**
 * Twenty sample pages. Odd indices get a land_ prefix on the enhanced file name: index 3 yields
 * enhanced_land_3.jpg, while index 4 yields enhanced_4.jpg.
 */
private val editPagesPreviewPages = List(20) {
    Page(
        originalImage = File("original_$it.jpg"),
        enhancedImage = File("enhanced_${if (it % 2 == 0) "" else "land_"}$it.jpg"),
    )
}
