/*
 * Loads image bitmaps and their aspect ratios for Compose through Compose's produceState, so each
 * value starts with a placeholder and updates once loading finishes. rememberBitmap reads the file
 * on the IO dispatcher with the given BitmapLoader, then applies the optional transformation.
 * rememberAspectRatio reads only the image dimensions. Each restarts its work whenever one of its
 * keys changes.
 */
package com.zalmerex.scanflow

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.zalmerex.BitmapLoader
import com.zalmerex.Size
import com.zalmerex.core.ZalmeRex
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production implementation of BitmapHandler that loads actual bitmaps
 */
internal object ProductionBitmapHandler : BitmapHandler {

    @Composable
    override fun rememberBitmap(
        imageFile: File,
        size: Size?,
        transformation: BitmapTransformation?,
        bitmapLoader: BitmapLoader
    ): Bitmap? {
        // The transformation's cacheKey is used as a key instead of the transformation itself, so
        // a new instance with the same key does not trigger a reload; the state starts as null.
        val bitmap by produceState<Bitmap?>(
            null,
            imageFile,
            size,
            transformation?.cacheKey,
            bitmapLoader,
            producer = {
                value =
                    withContext(Dispatchers.IO) {
                        // Without a target size nothing is loaded and the result stays null.
                        if (size == null) {
                            return@withContext null
                        } else {
                            try {
                                val bitmap = bitmapLoader.loadBitmap(
                                    imageFile = imageFile,
                                    size = size
                                )
                                // When a transformation exists, its output replaces the loaded
                                // bitmap.
                                transformation?.transform(input = bitmap) ?: bitmap
                            } catch (e: Exception) {
                                // Any Exception from loading or transforming is logged and turned
                                // into a null bitmap instead of propagating.
                                ZalmeRex.logger.error("Error preparing bitmap: ${e.message}")
                                null
                            }
                        }
                    }
            }
        )

        return bitmap
    }

    @Composable
    override fun rememberAspectRatio(
        imageFile: File,
        defaultAspectRatio: Float,
        bitmapLoader: BitmapLoader
    ): Float {
        return produceState<Float>(
            initialValue = defaultAspectRatio,
            key1 = imageFile,
            key2 = defaultAspectRatio,
            key3 = bitmapLoader
        ) {
            val size = bitmapLoader.readBitmapSize(imageFile = imageFile)
            // Example: 1920 by 1080 gives about 1.78; a zero or negative dimension keeps the
            // default, which avoids dividing by zero.
            value = if (size.width > 0 && size.height > 0) {
                size.width.toFloat() / size.height.toFloat()
            } else {
                defaultAspectRatio
            }
        }.value
    }
}
