/*
 * Pairs a page with its document detection result, which may be null.
 */
package com.zalmerex.scanflow

import com.zalmerex.core.DocumentDetectionResult

data class CropValidationData(
    val page: Page,
    val detectionResult: DocumentDetectionResult?
)
