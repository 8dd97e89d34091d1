/*
 * Tracks one drag-to-reorder gesture over a lazy grid as Compose state, so composables that read
 * the dragged key, index and translation recompose as these change. Callers set the callbacks and
 * auto-scroll limits through update, then call startDragging, then dragBy for each pointer delta,
 * then finishDragging with the same key. dragBy adds each delta to the translation and lets the
 * grid auto-scroll. When a target item is found, it reports the move through onMove and rebases
 * the index and translation onto the new slot. dragBy and finishDragging act only for the key
 * currently stored by startDragging.
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class ReorderableLazyGridState(
    private val lazyGridState: LazyGridState
) {
    var draggedItemKey by mutableStateOf<Any?>(null)
        private set

    /**
     * -1 means no drag is in progress; dragBy falls back to the visible item's index when this is
     * negative.
     */
    var draggedItemIndex by mutableIntStateOf(-1)
        private set

    var draggedItemTranslation by mutableStateOf(Offset.Zero)
        private set

    private var onMove: (Int, Int) -> Unit = { _, _ -> }
    private var onDragEnd: () -> Unit = {}
    private var autoScrollThresholdPx = 0f
    private var maxAutoScrollDeltaPx = 0f

    fun update(
        onMove: (Int, Int) -> Unit,
        onDragEnd: () -> Unit,
        autoScrollThresholdPx: Float,
        maxAutoScrollDeltaPx: Float
    ) {
        this.onMove = onMove
        this.onDragEnd = onDragEnd
        this.autoScrollThresholdPx = autoScrollThresholdPx
        this.maxAutoScrollDeltaPx = maxAutoScrollDeltaPx
    }

    fun isDragging(key: Any): Boolean {
        return draggedItemKey == key
    }

    fun startDragging(key: Any) {
        val layoutInfo = lazyGridState.layoutInfo
        // With fewer than two items there is nothing to reorder, so no drag starts; a key that is
        // not currently visible also leaves the state unchanged.
        if (layoutInfo.totalItemsCount < 2) {
            return
        }

        val currentItemInfo = lazyGridState.findVisibleItemInfo(key) ?: return
        draggedItemKey = key
        draggedItemIndex = currentItemInfo.index
        draggedItemTranslation = Offset.Zero
    }

    fun dragBy(key: Any, dragAmount: Offset): Boolean {
        if (draggedItemKey != key) {
            return false
        }

        // Returns true even when the item is off screen or no target is found, because the drag
        // still belongs to this key; false signals only a different key.
        draggedItemTranslation += dragAmount
        val currentItemInfo = lazyGridState.findVisibleItemInfo(key) ?: return true
        val scrollAmount = lazyGridState.scrollForDrag(
            draggedItemInfo = currentItemInfo,
            draggedItemTranslation = draggedItemTranslation,
            thresholdPx = autoScrollThresholdPx,
            maxScrollDeltaPx = maxAutoScrollDeltaPx
        )

        if (scrollAmount != 0f) {
            draggedItemTranslation += Offset(0f, scrollAmount)
        }

        val targetItemInfo = lazyGridState.findTargetItemInfo(
            draggedItemKey = key,
            draggedItemInfo = currentItemInfo,
            draggedItemTranslation = draggedItemTranslation
        ) ?: return true

        val fromIndex = if (draggedItemIndex >= 0) draggedItemIndex else currentItemInfo.index
        val toIndex = targetItemInfo.index

        if (fromIndex == toIndex) {
            return true
        }

        // Dragging from index 3 onto the item at index 5 calls onMove(3, 5) and records 5, so the
        // next move starts from 5.
        onMove(fromIndex, toIndex)
        draggedItemIndex = toIndex
        // Shift the translation by the slot change so the item stays under the pointer
        draggedItemTranslation += Offset(
            (currentItemInfo.offset.x - targetItemInfo.offset.x).toFloat(),
            (currentItemInfo.offset.y - targetItemInfo.offset.y).toFloat()
        )

        return true
    }

    fun finishDragging(key: Any) {
        if (draggedItemKey != key) {
            return
        }

        // State is cleared before onDragEnd runs, so the callback sees no active drag.
        draggedItemKey = null
        draggedItemIndex = -1
        draggedItemTranslation = Offset.Zero
        onDragEnd()
    }
}
