/*
 * Wraps a page list so a preview can take it as one parameter.
 */
package com.zalmerex.scanflow

internal data class FinalReviewPreviewData(val pages: List<Page>)
