/*
 * Converts CameraX ImageProxy frames into byte arrays. JPEG frames are copied whole from their
 * single plane. YUV_420_888 frames are repacked into NV21 layout: the Y rows come first, then
 * interleaved V and U samples, with row padding dropped. A helper also formats ResolutionInfo as a
 * readable string.
 */
package com.zalmerex.camera.util.extensions

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import androidx.camera.core.ResolutionInfo
import kotlin.math.min

internal fun ImageProxy.toByteArray(): ByteArray {
    if (format != ImageFormat.JPEG) throw IllegalArgumentException("Incorrect image format of the input image proxy: $format")
    val buffer = planes[0].buffer
    // The array is sized from capacity rather than remaining, so the whole backing buffer is
    // copied, and rewind makes the copy start at index 0.
    val bytes = ByteArray(buffer.capacity())
    buffer.rewind()
    buffer.get(bytes)
    return bytes
}

internal fun ImageProxy.yuv_420_888toNv21(): ByteArray {
    val yPlane = planes[0]
    val uPlane = planes[1]
    val vPlane = planes[2]
    val yBuffer = yPlane.buffer
    val uBuffer = uPlane.buffer
    val vBuffer = vPlane.buffer
    yBuffer.rewind()
    uBuffer.rewind()
    vBuffer.rewind()

    val ySize = yBuffer.remaining()
    // NV21 stores width*height/2 chroma bytes after the luma; for example, 640x480 with no padding
    // gives 307200 + 153600 = 460800 bytes.
    val outputBuffer = ByteArray(width * height / 2 + ySize)
    var position = 0

    // Copy the Y plane row by row, skipping the padding at the end of each row.
    for (row in 0 until height) {
        yBuffer.get(outputBuffer, position, width)
        position += width
        // This moves the position from the end of the copied width to the start of the next row,
        // and min stops it from passing the buffer end, since the last row can be shorter than
        // rowStride.
        yBuffer.position(min(ySize, yBuffer.position() - width + yPlane.rowStride))
    }

    val chromaHeight = height / 2
    val chromaWidth = width / 2
    val vRowStride = vPlane.rowStride
    val uRowStride = uPlane.rowStride
    val vPixelStride = vPlane.pixelStride
    val uPixelStride = uPlane.pixelStride
    val vRow = ByteArray(vRowStride)
    val uRow = ByteArray(uRowStride)

    // NV21 expects the chroma samples interleaved as VU after the Y plane.
    for (row in 0 until chromaHeight) {
        // Each read takes one stride-wide row, or whatever remains on the shorter final row;
        // samples are then taken every pixelStride bytes.
        vBuffer.get(vRow, 0, min(vRowStride, vBuffer.remaining()))
        uBuffer.get(uRow, 0, min(uRowStride, uBuffer.remaining()))
        var vIndex = 0
        var uIndex = 0
        for (col in 0 until chromaWidth) {
            outputBuffer[position++] = vRow[vIndex]
            outputBuffer[position++] = uRow[uIndex]
            vIndex += vPixelStride
            uIndex += uPixelStride
        }
    }

    return outputBuffer
}

fun ResolutionInfo.toPrettyString(): String {
    return "Resolution: ${resolution}, CropRect: ${cropRect}, RotationDegrees: $rotationDegrees"
}
