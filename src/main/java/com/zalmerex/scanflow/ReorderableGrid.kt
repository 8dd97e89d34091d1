/*
 * Adds long-press drag reordering to a lazy grid. A remembered state object is bound to a
 * LazyGridState, and each ReorderableItem wraps its content in a Box that sends drag start,
 * movement, end and cancel to that object, drawing itself raised and offset while it is the
 * dragged item. LazyGridState extensions find a visible item by key, find the visible item under
 * the dragged item's centre, and scroll the grid when the dragged item nears a viewport edge.
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun rememberReorderableLazyGridState(
    state: LazyGridState = rememberLazyGridState(),
    onMove: (from: Int, to: Int) -> Unit,
    onDragEnd: () -> Unit = {},
): ReorderableLazyGridState {
    val density = LocalDensity.current
    // Size of the edge zone that triggers auto-scroll, in pixels; at a density of 2 it is 112 px.
    val autoScrollThresholdPx = with(density) { 56.dp.toPx() }
    val autoScrollMaxSpeedPx = with(density) { 24.dp.toPx() }
    // Keyed on the grid state, so passing a different LazyGridState creates a new reorder state;
    // update runs on every recomposition and passes the current callbacks and pixel sizes.
    val reorderState = remember(state) { ReorderableLazyGridState(state) }
    reorderState.update(onMove, onDragEnd, autoScrollThresholdPx, autoScrollMaxSpeedPx)
    return reorderState
}

@Composable
fun LazyGridItemScope.ReorderableItem(
    state: ReorderableLazyGridState,
    key: Any,
    modifier: Modifier = Modifier,
    content: @Composable (isDragging: Boolean) -> Unit,
) {
    val isDragging = state.isDragging(key)

    Box(
        modifier = modifier
            // No placement animation for the dragged item.
            .then(if (isDragging) Modifier.animateItem(placementSpec = null) else Modifier.animateItem())
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                // Only the dragged item is shifted; all other items stay at their layout
                // positions.
                translationX = if (isDragging) state.draggedItemTranslation.x else 0f
                translationY = if (isDragging) state.draggedItemTranslation.y else 0f
                scaleX = if (isDragging) 1.04f else 1f
                scaleY = if (isDragging) 1.04f else 1f
                alpha = if (isDragging) 0.96f else 1f
            }
            .pointerInput(key, state) {
                // The pointerInput keys restart detection when the key or state changes, and a
                // cancelled gesture is finished the same way as a completed one.
                detectDragGesturesAfterLongPress(
                    onDragStart = { state.startDragging(key) },
                    onDragEnd = { state.finishDragging(key) },
                    onDragCancel = { state.finishDragging(key) },
                    onDrag = { change, dragAmount ->
                        if (state.dragBy(key, dragAmount)) change.consume()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        content(isDragging)
    }
}

internal fun LazyGridState.findVisibleItemInfo(key: Any): LazyGridItemInfo? =
    layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }

internal fun LazyGridState.findTargetItemInfo(
    draggedItemKey: Any,
    draggedItemInfo: LazyGridItemInfo,
    draggedItemTranslation: Offset,
): LazyGridItemInfo? {
    // Centre = layout offset + drag translation + half the size; offset 100, translation 40 and
    // width 80 give 180.
    val draggedCenterX = draggedItemInfo.offset.x + draggedItemTranslation.x + draggedItemInfo.size.width / 2f
    val draggedCenterY = draggedItemInfo.offset.y + draggedItemTranslation.y + draggedItemInfo.size.height / 2f

    // Bounds are inclusive, so a centre on a shared border matches whichever item comes first in
    // the visible list; a centre over a gap gives null.
    return layoutInfo.visibleItemsInfo.firstOrNull { item ->
        if (item.key == draggedItemKey) return@firstOrNull false

        draggedCenterX >= item.offset.x &&
            draggedCenterX <= item.offset.x + item.size.width &&
            draggedCenterY >= item.offset.y &&
            draggedCenterY <= item.offset.y + item.size.height
    }
}

internal fun LazyGridState.scrollForDrag(
    draggedItemInfo: LazyGridItemInfo,
    draggedItemTranslation: Offset,
    thresholdPx: Float,
    maxScrollDeltaPx: Float,
): Float {
    val itemTop = draggedItemInfo.offset.y + draggedItemTranslation.y
    val itemBottom = itemTop + draggedItemInfo.size.height
    val viewportStart = layoutInfo.viewportStartOffset.toFloat()
    val viewportEnd = layoutInfo.viewportEndOffset.toFloat()

    // The result is negative near the top and positive near the bottom, and the top is checked
    // first. With start 0, threshold 112 and itemTop 50 it is -62, which a max of 48 clamps to
    // -48.
    val overflow = when {
        itemTop < viewportStart + thresholdPx -> itemTop - (viewportStart + thresholdPx)
        itemBottom > viewportEnd - thresholdPx -> itemBottom - (viewportEnd - thresholdPx)
        else -> 0f
    }

    val delta = overflow.coerceIn(-maxScrollDeltaPx, maxScrollDeltaPx)
    if (delta == 0f) return 0f

    // Returns the distance the grid actually consumed, which can be less than delta at the ends of
    // the list.
    return dispatchRawDelta(delta)
}
