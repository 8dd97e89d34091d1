package com.zalmerex.camera

import com.zalmerex.barcodeflow.BarcodeScanFlowConfiguration

/**
 * Describes how the camera feed should be analysed for real-time detection.
 */
sealed interface DetectionMode {

    /**
     * No real-time analysis will be performed.
     */
    data object Disabled : DetectionMode

    /**
     * Enable live document detection.
     */
    data object Document : DetectionMode

    /**
     * Enable real-time barcode scanning, using the given [BarcodeScanFlowConfiguration].
     */
    data class Barcode(
        val configuration: BarcodeScanFlowConfiguration
    ) : DetectionMode
}
