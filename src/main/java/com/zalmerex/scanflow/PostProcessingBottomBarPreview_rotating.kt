package com.zalmerex.scanflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import java.io.File
import java.util.EnumSet

/**
 * Same full action set, but with the image not loaded and a rotation running, covering the
 * opposite combination of both flags.
 */
@Preview
@Composable
fun PostProcessingBottomBarPreview_rotating() {
    val allActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java)
    val isImageLoaded = remember { mutableStateOf(false) }
    val isRotating = remember { mutableStateOf(true) }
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
