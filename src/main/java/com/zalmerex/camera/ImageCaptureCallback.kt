package com.zalmerex.camera

import com.zalmerex.core.RotationAngle

/**
 * Callback for an image capture.
 */
interface ImageCaptureCallback {
    /**
     * Called when an image is captured successfully.
     *
     * @param jpegImageBytes The JPEG image bytes.
     * @param imageOrientation Image orientation required to display the image upright.
     */
    fun onImageCaptured(jpegImageBytes: ByteArray, imageOrientation: RotationAngle)


    /**
     * Called if an error occurs while capturing the image.
     */
    fun onError(e: Exception)
}
