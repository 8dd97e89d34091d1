/*
 * Supplies three ReviewPreviewData samples to Compose previews: the plain previewPages, a set with
 * distortion correction enabled and export on, and previewPages flagged with an error.
 */
package com.zalmerex.scanflow

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import java.util.EnumSet

class ReviewPreviewProvider : PreviewParameterProvider<ReviewPreviewData> {
    override val values: Sequence<ReviewPreviewData> = sequenceOf(
        ReviewPreviewData(previewPages, 1),
        ReviewPreviewData(
            previewPagesWithDistortionEnabled,
            1,
            enabledActions = EnumSet.of(ScanFlowConfiguration.Action.CORRECT_DISTORTION),
            exportEnabled = true
        ),
        ReviewPreviewData(previewPages, 1, hasError = true)
    )
}
