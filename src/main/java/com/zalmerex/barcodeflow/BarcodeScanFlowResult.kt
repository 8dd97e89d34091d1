package com.zalmerex.barcodeflow

import com.zalmerex.structureddata.Barcode
import java.io.Serializable

/**
 * Result of the barcode scan flow: the scanned codes, in the order they were found.
 */
data class BarcodeScanFlowResult(val codes: List<Barcode>) : Serializable
