package com.zalmerex.scanflow

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import com.zalmerex.BitmapLoader
import com.zalmerex.Size
import java.io.File

/**
 * Loads the bitmaps that BitmapImage shows: from files in production, from resources in previews.
 */
internal interface BitmapHandler {
    @Composable
    fun rememberBitmap(imageFile: File, size: Size?, transformation: BitmapTransformation?, bitmapLoader: BitmapLoader): Bitmap?

    @Composable
    fun rememberAspectRatio(imageFile: File, defaultAspectRatio: Float, bitmapLoader: BitmapLoader): Float
}
