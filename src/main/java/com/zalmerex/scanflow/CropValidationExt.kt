/*
 * Decides from the configured crop validation policy whether the crop validation step is shown for
 * a detection result.
 */
package com.zalmerex.scanflow

import com.zalmerex.core.DocumentDetectionResult

internal fun ScanFlowConfiguration.CropValidation.shouldDisplayFor(
    detectionResult: DocumentDetectionResult?,
): Boolean = when (this) {
    ScanFlowConfiguration.CropValidation.Never -> false
    ScanFlowConfiguration.CropValidation.Always -> true
    is ScanFlowConfiguration.CropValidation.WhenConfidenceBelowOrEqual ->
        detectionResult?.quadrangle?.isEmpty == false
                && detectionResult?.quadrangleConfidence?.let {
            // Null result or empty quadrangle gives false; missing confidence gives true;
            // confidence 0.4 against threshold 0.5 gives true.
            it <= confidenceThreshold
        } ?: true
}
