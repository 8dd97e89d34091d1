/*
 * Maps each flash mode to its CameraX ImageCapture constant, kept in code for internal use.
 */
package com.zalmerex.camera

import androidx.camera.core.ImageCapture

/**
 * Flash operating mode
 *
 * See https://developer.android.com/reference/androidx/camera/core/ImageCapture#FLASH_MODE_AUTO.
 */
enum class FlashMode(internal val code: Int) {
    AUTO(ImageCapture.FLASH_MODE_AUTO),
    OFF(ImageCapture.FLASH_MODE_OFF),
    ON(ImageCapture.FLASH_MODE_ON)
}
