// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, not served by Maven Central):
// an NV21 frame as the camera hands it to the barcode scanner.
package com.google.mlkit.vision.common

class InputImage private constructor(internal val bytes: ByteArray, val width: Int, val height: Int) {
    companion object {
        const val IMAGE_FORMAT_NV21 = 17

        /** The frame is taken as it lies (the stand-in camera's frames are upright) and as NV21. */
        @JvmStatic
        fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            InputImage(byteArray, width, height)
    }
}
