/*
 * Bundles pages, the starting page index, visible actions and filter and processing flags for a
 * review preview.
 */
package com.zalmerex.scanflow

import java.util.EnumSet

internal data class ReviewPreviewData(
    val pages: List<Page>,
    val initialPageIndex: Int,
    val visibleActions: EnumSet<ScanFlowConfiguration.Action> = EnumSet.allOf(ScanFlowConfiguration.Action::class.java),
    val initialFilterDisplay: Boolean = false,
    val isProcessing: Boolean = false
)
