package com.zalmerex.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Stand-in for the absent native engine: licence checks, logger and image rotation, in plain Kotlin
 * on Android's Bitmap, Matrix and ExifInterface. No licence key exists, so both checks always refuse.
 */
object ZalmeRex {

    val logger: Logger = DefaultLogger()

    @Throws(LicenseException::class)
    fun checkInitialization() {
        throw LicenseException("The SDK is not initialized with a valid license key")
    }

    /**
     * Stand-in for the licence server: it knows no key, so every key is refused.
     */
    @Throws(LicenseException::class)
    fun getLicenseKeyExpirationTimestamp(licenseKey: String): Long {
        throw LicenseException("Invalid license key")
    }

    /**
     * Writes [destination] as an upright JPEG: the EXIF orientation of [source] is applied first,
     * then [angle] clockwise. Source and destination may be the same file.
     */
    @Throws(ProcessingException::class)
    fun rotateImage(source: String, destination: String, angle: RotationAngle) {
        val bitmap = BitmapFactory.decodeFile(source) ?: throw ProcessingException("Cannot decode $source")
        val orientation = try {
            ExifInterface(source).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postScale(-1f, 1f); matrix.postRotate(270f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postScale(-1f, 1f); matrix.postRotate(90f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        matrix.postRotate(angle.degrees.toFloat())
        val rotated = if (matrix.isIdentity) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        ScanProcessor.writeJpeg(rotated, File(destination))
    }
}
