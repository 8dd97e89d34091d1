/*
 * Supplies the final review preview with two cases, a single page and three pages, each drawn
 * separately.
 */
package com.zalmerex.scanflow

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

internal class FinalReviewPreviewProvider : PreviewParameterProvider<FinalReviewPreviewData> {
    override val values = sequenceOf(
        FinalReviewPreviewData(previewPage),
        FinalReviewPreviewData(previewPages),
    )
}
