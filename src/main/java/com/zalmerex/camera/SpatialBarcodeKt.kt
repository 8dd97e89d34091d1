@file:JvmName("SpatialBarcodeKt")

package com.zalmerex.camera

import com.zalmerex.structureddata.Barcode

/**
 * Converts a [SpatialBarcode] to a [Barcode], dropping any spatial information.
 */
fun SpatialBarcode.toBarcode(): Barcode = Barcode(value, type)
