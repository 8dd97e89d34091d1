/*
 * Passes a set of barcode types to the ML Kit builder, whose varargs call takes the first format
 * separately; an empty set throws from first().
 */
package com.zalmerex.camera.util.extensions

import com.zalmerex.structureddata.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions

internal fun BarcodeScannerOptions.Builder.setBarcodeFormats(formats: Set<Barcode.Type>) {
    if (formats.size == 1) {
        setBarcodeFormats(formats.first().mlkitFormat)
    } else {
        val first = formats.first().mlkitFormat
        val rest = formats.drop(1).map { it.mlkitFormat }.toIntArray()
        setBarcodeFormats(first, *rest)
    }
}
