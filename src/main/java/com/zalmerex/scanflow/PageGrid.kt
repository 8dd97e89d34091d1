/*
 * Shows scanned pages as a grid of thumbnails that adapts its column count, with optional
 * selection markers and optional drag reordering. PageGrid turns the pages into an id list and
 * keeps a saveable local order of those ids. It merges that order with the current ids, so new
 * pages are appended and removed ones are dropped. It then maps the ids back to Page objects for
 * display. When onReorder is given, drag moves rewrite the local order, and the end of a drag
 * reports the merged order only if it differs from the incoming one.
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.plus
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalmerex.R

@Composable
fun PageGrid(
    pages: List<Page>,
    onPageClick: (String) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    selectedPageIds: Set<String> = emptySet(),
    showSelectionIndicator: Boolean = false,
    onReorder: ((List<String>) -> Unit)? = null,
) {
    val currentPageIds = remember(pages) { pages.map { it.id } }
    // The saveable order is seeded only from the first ids, so later changes to pages do not reset
    // it; the merge below reconciles it instead.
    val orderedPageIds = rememberSaveable { mutableStateOf(currentPageIds) }
    val isReorderable = onReorder != null
    // When not reorderable, the incoming order is used as is and the saved order is ignored.
    val effectiveOrderedPageIds = remember(currentPageIds, orderedPageIds.value, isReorderable) {
        resolvePageOrder(
            orderedPageIds = orderedPageIds.value,
            currentPageIds = currentPageIds,
            isReorderable = isReorderable,
        )
    }
    val orderedPages = remember(pages, effectiveOrderedPageIds) {
        reorderPages(
            pages = pages,
            orderedPageIds = effectiveOrderedPageIds,
        )
    }
    val lazyGridState = rememberLazyGridState()

    // A null state makes GridItem render plain, non-draggable items.
    val reorderableState = if (onReorder != null) {
        rememberReorderableLazyGridState(
            state = lazyGridState,
            onMove = { from, to ->
                orderedPageIds.value = movePage(effectiveOrderedPageIds, from, to)
            },
            onDragEnd = {
                val stableOrder = mergePageOrder(orderedPageIds.value, currentPageIds)
                if (stableOrder != orderedPageIds.value) {
                    // The order is written only when it differs, which avoids a needless state
                    // change at the end of each drag.
                    orderedPageIds.value = stableOrder
                }
                if (stableOrder != currentPageIds) {
                    // Fires only when the final order differs from the incoming ids, so dragging a
                    // page back to where it started reports nothing.
                    onReorder(stableOrder)
                }
            },
        )
    } else {
        null
    }

    // Keep the saved order in sync with pages that were added or removed
    LaunchedEffect(effectiveOrderedPageIds, isReorderable) {
        // Writing only on a difference stops the effect from feeding itself: after the write, the
        // recomputed effective order equals the saved one.
        if (isReorderable && effectiveOrderedPageIds != orderedPageIds.value) {
            orderedPageIds.value = effectiveOrderedPageIds
        }
    }

    // The 100dp minimum column width matches the fixed item width in PageGridItem.
    LazyVerticalGrid(columns = GridCells.Adaptive(minSize = 100.dp),
        modifier = modifier,
        state = lazyGridState,
        contentPadding = contentPadding + PaddingValues(
            horizontal = 24.dp,
            vertical = 8.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Keys are page ids, so item state follows a page as it moves; ids must be unique because
        // lazy grid keys must be.
        items(count = orderedPages.size,
            key = { orderedPages[it].id },
            contentType = { null }
        ) {
            val page = orderedPages[it]
            GridItem(
                scope = this,
                reorderableState = reorderableState,
                page = page,
                isSelected = page.id in selectedPageIds,
                showSelectionIndicator = showSelectionIndicator,
                onClick = { onPageClick(page.id) },
                contentDescription = stringResource(R.string.gssdk_page_count,it + 1, orderedPages.size)
            )
        }
    }

}

@Composable
private fun GridItem(scope: LazyGridItemScope, reorderableState: ReorderableLazyGridState?, page: Page, isSelected: Boolean, showSelectionIndicator: Boolean, onClick: () -> Unit, contentDescription: String) {
    if (reorderableState != null) {
        scope.ReorderableItem(
            state = reorderableState,
            key = page.id
        ) { _ ->
            PageGridItem(
                page = page,
                isSelected = isSelected,
                showSelectionIndicator = showSelectionIndicator,
                onClick = onClick,
                contentDescription = contentDescription,
            )
        }
    } else {
        PageGridItem(
            page = page,
            isSelected = isSelected,
            showSelectionIndicator = showSelectionIndicator,
            onClick = onClick,
            contentDescription = contentDescription,
        )
    }
}

@Composable
private fun PageGridItem(
    page: Page,
    isSelected: Boolean,
    showSelectionIndicator: Boolean,
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // The enhanced image is shown when it exists, otherwise the original.
    val imageFile = page.enhancedImage ?: page.originalImage
    Box(
        modifier = modifier.size(
            width = 100.dp,
            height = 120.dp,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The click label is set only in selection mode, where a tap selects or unselects the
        // page.
        val actionDescription = if (showSelectionIndicator) {
            stringResource(if (isSelected) R.string.gssdk_action_unselect else R.string.gssdk_action_select)
        } else {
            null
        }
        Box(
            modifier = Modifier
                .semantics(mergeDescendants = true) {
                    this.contentDescription = contentDescription
                    if (showSelectionIndicator) {
                        selected = isSelected
                    }
                }
                .clickable(
                    onClickLabel = actionDescription,
                    role = Role.Image,
                    onClick = onClick,
                )
                .clip(MaterialTheme.shapes.extraSmall)
                .border(
                    width = Dp.Hairline,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        colorResource(id = R.color.filter_preview_border)
                    },
                    shape = MaterialTheme.shapes.extraSmall,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            AdjustedBitmapImage(
                imageFile,
                null,
                100.dp,
                120.dp,
            )

            if (showSelectionIndicator) {
                SelectionIndicator(
                    isSelected = isSelected,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp),
                )
            }
        }
    }

}

/**
 * Follows the id order: ids with no matching page are skipped, and pages missing from the order
 * are left out. For example, pages a,b,c with order c,x,a give c,a.
 */
internal fun reorderPages(
    pages: List<Page>,
    orderedPageIds: List<String>,
): List<Page> {
    val pageById = pages.associateBy { it.id }
    return orderedPageIds.mapNotNull(pageById::get)
}

/**
 * Keeps saved ids that still exist, in saved order, then appends current ids not yet placed, in
 * current order. For example, saved c,a,x with current a,b,c gives c,a,b.
 */
internal fun mergePageOrder(
    orderedPageIds: List<String>,
    currentPageIds: List<String>,
): List<String> {
    val currentPageIdSet = currentPageIds.toSet()
    val validOrderedPageIds = orderedPageIds.filter(currentPageIdSet::contains)
    val validOrderedPageIdSet = validOrderedPageIds.toSet()
    return validOrderedPageIds + currentPageIds.filter { it !in validOrderedPageIdSet }
}

private fun resolvePageOrder(
    orderedPageIds: List<String>,
    currentPageIds: List<String>,
    isReorderable: Boolean,
): List<String> {
    return if (isReorderable) {
        mergePageOrder(
            orderedPageIds = orderedPageIds,
            currentPageIds = currentPageIds,
        )
    } else {
        currentPageIds
    }
}

/**
 * The explicit JVM name keeps this function's JVM signature apart from the extension below, which
 * takes the same (List, int, int) parameters on the JVM.
 */
@JvmName("movePageIds")
internal fun movePage(pageIds: List<String>, fromIndex: Int, toIndex: Int): List<String> = pageIds.movePage(fromIndex, toIndex)

internal fun List<String>.movePage(fromIndex: Int, toIndex: Int): List<String> {
    // Equal or out-of-range indices return the same list unchanged instead of throwing.
    if (fromIndex == toIndex || fromIndex !in indices || toIndex !in indices) {
        return this
    }
    // The insert index applies to the shortened list. For example, a,b,c,d moved from 0 to 2
    // becomes b,c,d after the removal, then b,c,a,d, so a ends at index 2.
    return toMutableList().also { mutableIds ->
        val pageId = mutableIds.removeAt(fromIndex)
        mutableIds.add(toIndex, pageId)
    }
}

@Composable
private fun SelectionIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    // Selected shows a filled primary circle; unselected draws its white background in a 1dp
    // RingShape.
    val indicatorShape = if (isSelected) CircleShape else RingShape(thickness = 1.dp)
    val indicatorBackground = if (isSelected) {
        MaterialTheme.colorScheme.primary
    } else {
        Color.White
    }

    Box(
        modifier = modifier
            .size(20.dp)
            .dropShadow(shape = indicatorShape, shadow = Shadow(radius = 2.dp, alpha = 0.5f))
            .background(color = indicatorBackground, shape = indicatorShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark appears only when selected and is tinted onPrimary to contrast with the
        // primary fill.
        if (isSelected) {
            Icon(
                painter = painterResource(R.drawable.ic_check_white_24dp),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}
