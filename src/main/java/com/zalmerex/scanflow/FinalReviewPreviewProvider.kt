package com.zalmerex.scanflow

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import kotlin.sequences.Sequence

/**
 * Supplies two preview cases, built from previewPage and previewPages.
 */
internal class FinalReviewPreviewProvider : PreviewParameterProvider<FinalReviewPreviewData> {
    override val values = sequenceOf(
        FinalReviewPreviewData(previewPage),
        FinalReviewPreviewData(previewPages),
    )
}
