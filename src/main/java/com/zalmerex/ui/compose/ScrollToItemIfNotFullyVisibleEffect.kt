package com.zalmerex.ui.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Scrolls the list to the item at [index] when that item is not fully visible. A null index does
 * nothing. The effect runs again when [index] or [layoutId] changes.
 */
@Composable
internal fun ScrollToItemIfNotFullyVisibleEffect(
    state: LazyListState,
    index: Int?,
    layoutId: Any,
) {
    LaunchedEffect(index, layoutId) {
        if (index == null) return@LaunchedEffect
        val layoutInfo = state.layoutInfo
        val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // An item out of view, or cut by either edge of the viewport, is scrolled to.
        if (item == null ||
            item.offset < layoutInfo.viewportStartOffset ||
            item.offset + item.size > layoutInfo.viewportEndOffset
        ) {
            state.animateScrollToItem(index)
        }
    }
}
