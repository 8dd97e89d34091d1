package com.zalmerex.scanflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import java.io.File
import java.util.EnumSet

/**
 * Renders the bar with every action, accent colour on and a single-page document; all callbacks
 * are empty, so taps do nothing.
 */
@Preview
@Composable
fun PostProcessingBottomBarPreview4() {
    val allActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java)
    val accentColor = remember { mutableStateOf(true) }
    val multiPageDocument = remember { mutableStateOf(false) }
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
        accentColor,
        multiPageDocument,
        { _, _ -> noopTransformation },
    )
}
