@file:JvmName("PreviewSurfaceViewKt")

package com.zalmerex.camera

/**
 * Apply an aspect ratio for the given dimensions and the source
 * rotation angle. For 90 and 270 degrees, width and height are swapped;
 * other angles than 0, 90, 180 and 270 are ignored.
 *
 * @param width the width of the frames coming from the source
 * @param height the height of the frames coming from the source
 * @param rotationDegrees the source frames rotation, in degrees.
 */
fun PreviewSurfaceView.setAspectRatio(width: Int, height: Int, rotationDegrees: Int) {
    // Any other angle leaves the current ratio untouched.
    when (rotationDegrees) {
        0, 180 -> {
            setAspectRatio(width, height)
        }

        // Sideways frames are displayed swapped: 1920x1080 at 90 degrees gives 1080:1920.
        90, 270 -> {
            setAspectRatio(height, width)
        }
    }
}
