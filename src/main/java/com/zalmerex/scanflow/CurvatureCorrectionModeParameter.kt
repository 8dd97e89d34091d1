/*
 * Supplies every curvature correction mode entry to Compose previews, so one preview renders per
 * mode.
 */
package com.zalmerex.scanflow

import androidx.compose.ui.tooling.preview.datasource.CollectionPreviewParameterProvider

internal class CurvatureCorrectionModeParameter :
    CollectionPreviewParameterProvider<ScanFlowConfiguration.CurvatureCorrectionMode>(
        ScanFlowConfiguration.CurvatureCorrectionMode.entries
    )
