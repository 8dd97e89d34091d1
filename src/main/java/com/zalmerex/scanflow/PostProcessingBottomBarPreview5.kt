package com.zalmerex.scanflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import java.io.File
import java.util.EnumSet

/**
 * Same full action set, but with accent colour off and a multi-page document, covering the
 * opposite combination of both flags.
 */
@Preview
@Composable
fun PostProcessingBottomBarPreview5() {
    val allActions = EnumSet.allOf(ScanFlowConfiguration.Action::class.java)
    val accentColor = remember { mutableStateOf(false) }
    val multiPageDocument = remember { mutableStateOf(true) }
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
