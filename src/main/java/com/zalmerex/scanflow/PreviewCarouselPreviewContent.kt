/*
 * Shows PreviewCarousel over the given pages for previews and ignores page clicks.
 */
package com.zalmerex.scanflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PreviewCarouselPreviewContent(private val pages: List<Page>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one no-op lambda across recompositions.
        PreviewCarousel(list = pages, onPageClick = remember { { _: Int -> } })
    }
}
