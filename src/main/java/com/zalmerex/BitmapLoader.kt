package com.zalmerex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

/**
 * Stand-in for the absent native engine: decodes image files, subsampled to about a target size.
 */
class BitmapLoader {

    /**
     * Decodes [imageFile] with the largest power-of-two subsampling that keeps both sides at least
     * as large as [size] (or the image's own size when it is smaller).
     */
    @Throws(IOException::class)
    fun loadBitmap(imageFile: File, size: Size): Bitmap {
        val bounds = readBitmapSize(imageFile)
        var sampleSize = 1
        while (bounds.width / (sampleSize * 2) >= size.width && bounds.height / (sampleSize * 2) >= size.height) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(imageFile.absolutePath, options)
            ?: throw IOException("Cannot decode ${imageFile.absolutePath}")
    }

    /**
     * Reads the bounds only; a file that cannot be decoded gives -1 for both sides.
     */
    fun readBitmapSize(imageFile: File): Size {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.absolutePath, options)
        return Size(options.outWidth, options.outHeight)
    }
}
