/*
 * Writes captured JPEG bytes to a file on a background thread, then reports back on the main
 * thread. On success the subclass's orientation-only onImageCaptured runs, and on an IOException
 * onError runs.
 */
package com.zalmerex.camera

import android.os.Handler
import android.os.Looper
import com.zalmerex.core.RotationAngle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal abstract class FileImageCaptureCallback(private val outputFile: File) : ImageCaptureCallback {
    private companion object {
        /**
         * All instances share this single thread, so file writes run one at a time in submission
         * order.
         */
        private val sharedExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    abstract fun onImageCaptured(imageOrientation: RotationAngle)

    override fun onImageCaptured(jpegImageBytes: ByteArray, imageOrientation: RotationAngle) {
        sharedExecutor.execute {
            try {
                // Replaces any existing file content; use closes the stream even when write
                // throws.
                FileOutputStream(outputFile).use { stream ->
                    stream.write(jpegImageBytes)
                }
                System.gc()
                mainHandler.post { onImageCaptured(imageOrientation) }
            } catch (e: IOException) {
                mainHandler.post { onError(e) }
            }
        }
    }
}
