/*
 * Holds a decoded barcode as its text value and one of thirteen symbologies. Each symbology
 * carries a readable name and the matching ML Kit format constant, which lets code move between ML
 * Kit formats and these types.
 */
package com.zalmerex.structureddata

import com.google.mlkit.vision.barcode.common.Barcode as MLKitBarcode
import java.io.Serializable

/**
 * Stand-in for the absent native engine: a decoded barcode, its value and its symbology.
 */
data class Barcode(val value: String, val type: Type) : Serializable {

    /**
     * displayName is the text to show. mlkitFormat is the ML Kit format constant for the same
     * symbology, and no two entries share one.
     */
    enum class Type(val displayName: String, val mlkitFormat: Int) {
        AZTEC("Aztec", MLKitBarcode.FORMAT_AZTEC),
        CODABAR("Codabar", MLKitBarcode.FORMAT_CODABAR),
        CODE_39("Code 39", MLKitBarcode.FORMAT_CODE_39),
        CODE_93("Code 93", MLKitBarcode.FORMAT_CODE_93),
        CODE_128("Code 128", MLKitBarcode.FORMAT_CODE_128),
        DATA_MATRIX("Data Matrix", MLKitBarcode.FORMAT_DATA_MATRIX),
        EAN_8("EAN-8", MLKitBarcode.FORMAT_EAN_8),
        EAN_13("EAN-13", MLKitBarcode.FORMAT_EAN_13),
        ITF("ITF", MLKitBarcode.FORMAT_ITF),
        PDF417("PDF417", MLKitBarcode.FORMAT_PDF417),
        QR_CODE("QR Code", MLKitBarcode.FORMAT_QR_CODE),
        UPC_A("UPC-A", MLKitBarcode.FORMAT_UPC_A),
        UPC_E("UPC-E", MLKitBarcode.FORMAT_UPC_E),
    }
}
