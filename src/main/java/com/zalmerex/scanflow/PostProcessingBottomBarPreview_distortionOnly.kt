/*
 * Renders the post-processing bottom bar in a Compose preview with only the distortion-correction
 * action offered, the image loaded, no rotation running, no filters and empty callbacks, so taps
 * do nothing.
 */
package com.zalmerex.scanflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import java.io.File
import java.util.EnumSet

@Preview
@Composable
fun PostProcessingBottomBarPreview_distortionOnly() {
    val oneActionOnly = EnumSet.of(ScanFlowConfiguration.Action.CORRECT_DISTORTION)
    val isImageLoaded = remember { mutableStateOf(true) }
    val isRotating = remember { mutableStateOf(false) }
    // The page is created with curvature correction ENABLED, pairing that setting with the single
    // action this preview offers.
    val currentPage = remember { mutableStateOf(Page(File("original"), curvatureCorrectionMode = ScanFlowConfiguration.CurvatureCorrectionMode.ENABLED)) }
    PostProcessingBottomBar(
        currentPage,
        {},
        {},
        {},
        {},
        {},
        oneActionOnly,
        emptyList(),
        isImageLoaded,
        isRotating,
        { _, _ -> noopTransformation },
    )
}
