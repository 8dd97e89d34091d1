package com.zalmerex.scanflow

import android.graphics.PointF
import com.zalmerex.BitmapLoader
import com.zalmerex.core.Quadrangle
import com.zalmerex.core.RotationAngle
import com.zalmerex.core.ZalmeRex
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns the page's original image a quarter turn to the left into [target], in place by default,
 * and its quadrangle with it. An empty quadrangle stays empty.
 */
internal suspend fun Page.rotatedLeft(target: File = originalImage): Page = withContext(Dispatchers.IO) {
    val width = BitmapLoader().readBitmapSize(originalImage).width
    ZalmeRex.rotateImage(originalImage.absolutePath, target.absolutePath, RotationAngle.ROTATION_270)
    // A point (x, y) goes to (y, width - x), so the top-right corner becomes the top-left one.
    fun PointF.turned() = PointF(y, width - x)
    copy(originalImage = target, quadrangle = quadrangle?.let { q ->
        if (q.isEmpty) q else Quadrangle(q.topRight.turned(), q.bottomRight.turned(), q.bottomLeft.turned(), q.topLeft.turned())
    })
}
