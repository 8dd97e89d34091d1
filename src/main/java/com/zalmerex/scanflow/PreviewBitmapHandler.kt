/*
 * Supplies preview bitmaps and aspect ratios from bundled drawables instead of decoding the given
 * file, picking the landscape or portrait drawable by file name. Both composables cache their
 * result with remember, keyed on the file.
 */
package com.zalmerex.scanflow

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalmerex.BitmapLoader
import com.zalmerex.R
import com.zalmerex.Size
import java.io.File

/**
 * [BitmapHandler] implementation that loads bitmaps from the library's res/drawable resources
 * without touching the file system.
 *
 * The portrait test fixture is returned for any file whose name does not contain "land".
 */
internal class PreviewBitmapHandler(private val resources: Resources) : BitmapHandler {

    /**
     * Size, transformation and bitmapLoader are ignored, and the cache is keyed on imageFile only.
     */
    @Composable
    override fun rememberBitmap(
        imageFile: File,
        size: Size?,
        transformation: BitmapTransformation?,
        bitmapLoader: BitmapLoader,
    ): Bitmap? = remember(imageFile) {
        BitmapFactory.decodeResource(resources, drawableResId(imageFile))
    }

    @Composable
    override fun rememberAspectRatio(
        imageFile: File,
        defaultAspectRatio: Float,
        bitmapLoader: BitmapLoader,
    ): Float = remember(imageFile, defaultAspectRatio) {
        val size = readPreviewBitmapSize(imageFile)
        // A 1600x1200 drawable gives 1.333; non-positive bounds fall back to defaultAspectRatio.
        if (size.width > 0 && size.height > 0) size.width.toFloat() / size.height
        else defaultAspectRatio
    }

    private fun readPreviewBitmapSize(imageFile: File): Size {
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
        // decodeResource's returned bitmap is discarded.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, drawableResId(imageFile), options)
        return Size(options.outWidth, options.outHeight)
    }

    /**
     * The match is a case-sensitive substring, so "scan_land.jpg" selects test_landscape but
     * "Landscape.jpg" selects test.
     */
    private fun drawableResId(imageFile: File): Int =
        if ("land" in imageFile.name) R.drawable.test_landscape else R.drawable.test
}
