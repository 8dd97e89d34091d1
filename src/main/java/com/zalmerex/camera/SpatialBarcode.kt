package com.zalmerex.camera

import android.graphics.Rect
import com.zalmerex.structureddata.Barcode

/**
 * A barcode detected during real-time analysis, carrying both the decoded
 * content and location information.
 *
 * [bounds] is the bounding box of the barcode expressed in the coordinates of the
 * source image. When `null`, spatial positioning is unavailable for this result.
 */
data class SpatialBarcode(
    val value: String,
    val type: Barcode.Type,
    val bounds: Rect? = null,
    /** Width of the source image that [bounds] is expressed in. */
    val sourceImageWidth: Int = 0,
    /** Height of the source image that [bounds] is expressed in. */
    val sourceImageHeight: Int = 0,
)
