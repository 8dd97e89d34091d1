package com.zalmerex.scanflow

import com.zalmerex.core.DocumentDetectionResult

/**
 * A page with its detected quadrangle set, and the detection result it came from.
 */
data class PageDocumentDetectionResult(val page: Page, val documentDetectionResult: DocumentDetectionResult)
