package com.zalmerex.scanflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import java.io.File
import java.util.EnumSet

/**
 * Renders the bar with every action, no filters, the image loaded and no rotation running; all
 * callbacks are empty, so taps do nothing.
 */
@Preview
@Composable
fun PostProcessingBottomBarPreview_noFilters() {
    val allActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java)
    val isImageLoaded = remember { mutableStateOf(true) }
    val isRotating = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(Page(File("original"))) }
    PostProcessingBottomBar(
        currentPage,
        {},
        {},
        {},
        {},
        {},
        allActions,
        emptyList(),
        isImageLoaded,
        isRotating,
        { _, _ -> noopTransformation },
    )
}
