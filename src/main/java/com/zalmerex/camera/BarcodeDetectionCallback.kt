package com.zalmerex.camera

/**
 * Receives the results of real-time barcode scanning, on the main thread.
 */
interface BarcodeDetectionCallback {
    /**
     * Called for each analysed frame with the codes found in it, possibly none.
     */
    fun onBarcodesDetected(codes: List<SpatialBarcode>)

    /**
     * Called when the barcode detector could not be created.
     */
    fun onDetectorInitializationFailed(error: Exception)
}
