package com.zalmerex.scanflow

import android.graphics.Bitmap

/**
 * A transformation applied to a bitmap after it is loaded; bitmaps are cached under [cacheKey].
 */
interface BitmapTransformation {
    val cacheKey: String

    suspend fun transform(input: Bitmap): Bitmap
}
