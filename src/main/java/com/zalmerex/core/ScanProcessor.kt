package com.zalmerex.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import com.zalmerex.scanflow.ScanFlowConfiguration.Filter
import java.io.File
import java.io.IOException
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Stand-in for the absent native engine: perspective correction, curvature correction and the
 * filters, in plain Kotlin on Android's Bitmap, Matrix and ColorMatrix.
 */
class ScanProcessor(context: Context) {

    /**
     * Runs the pipeline on [bitmap]: perspective correction from [quadrangle] (given in the pixels
     * of the original image, which [quadrangleScale] scales to the bitmap's; null or empty keeps
     * the whole image), curvature correction when asked, then [filter].
     */
    @Throws(ProcessingException::class)
    fun processImage(
        bitmap: Bitmap,
        quadrangle: Quadrangle?,
        quadrangleScale: Float,
        curvatureCorrection: Boolean,
        filter: Filter,
    ): Bitmap {
        var result = if (quadrangle == null || quadrangle.isEmpty) bitmap else warpPerspective(bitmap, quadrangle, quadrangleScale)
        if (curvatureCorrection) result = correctCurvature(result)
        return applyFilter(result, filter)
    }

    /**
     * Maps the quadrangle onto an upright rectangle as wide as its longer horizontal side and as
     * tall as its longer vertical side.
     */
    fun warpPerspective(bitmap: Bitmap, quadrangle: Quadrangle, scale: Float): Bitmap {
        val points = quadrangle.points.map { PointF(it.x * scale, it.y * scale) }
        val (tl, tr, br, bl) = points
        val width = max(distance(tl, tr), distance(bl, br)).toInt().coerceAtLeast(1)
        val height = max(distance(tl, bl), distance(tr, br)).toInt().coerceAtLeast(1)
        val source = points.flatMap { listOf(it.x, it.y) }.toFloatArray()
        val destination = floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat())
        val matrix = Matrix()
        if (!matrix.setPolyToPoly(source, 0, destination, 0, 4)) throw ProcessingException("Invalid quadrangle $quadrangle")
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(output).drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return output
    }

    /**
     * Plain stand-in for curvature correction: lines of a bent page bow up or down across its width.
     * The ink profile of each vertical strip is matched against the middle strip's, and each column
     * is shifted vertically by its strip's offset (interpolated between strip centres).
     */
    fun correctCurvature(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val stripWidth = max(1, width / STRIPS)
        val profiles = Array(STRIPS) { s ->
            val profile = FloatArray(height) { y ->
                var ink = 0f
                for (x in s * stripWidth until min(width, (s + 1) * stripWidth)) ink += 255 - luminance(pixels[y * width + x])
                ink
            }
            val mean = profile.average().toFloat()
            FloatArray(height) { profile[it] - mean }
        }
        val maxShift = height / 25
        val reference = profiles[STRIPS / 2]
        val shifts = FloatArray(STRIPS) { s ->
            (-maxShift..maxShift).maxByOrNull { d ->
                var score = 0f
                for (y in max(0, -d) until min(height, height - d)) score += profiles[s][y + d] * reference[y]
                score
            }!!.toFloat()
        }
        val output = IntArray(width * height)
        for (x in 0 until width) {
            val position = ((x.toFloat() - stripWidth / 2f) / stripWidth).coerceIn(0f, STRIPS - 1f)
            val left = position.toInt().coerceAtMost(STRIPS - 2)
            val shift = (shifts[left] + (shifts[left + 1] - shifts[left]) * (position - left)).toInt()
            for (y in 0 until height) output[y * width + x] = pixels[(y + shift).coerceIn(0, height - 1) * width + x]
        }
        return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888)
    }

    fun applyFilter(bitmap: Bitmap, filter: Filter): Bitmap = when (filter) {
        Filter.NONE -> bitmap
        Filter.PHOTO -> adjust(bitmap, stretch = 0.5f, contrast = 1.1f, saturation = 1.15f)
        Filter.SOFT_COLOR -> adjust(bitmap, stretch = 1f, contrast = 1.05f, saturation = 1.1f)
        Filter.COLOR -> adjust(bitmap, stretch = 1f, contrast = 1.2f, saturation = 1.3f)
        Filter.STRONG_COLOR -> adjust(bitmap, stretch = 1f, contrast = 1.4f, saturation = 1.5f)
        Filter.MONOCHROME -> adjust(bitmap, stretch = 1f, contrast = 1.2f, saturation = 0f)
        Filter.STRONG_MONOCHROME -> adjust(bitmap, stretch = 1f, contrast = 1.6f, saturation = 0f)
        Filter.DARK_BACKGROUND -> adjust(bitmap, stretch = 1f, contrast = 1.3f, saturation = 0f, invert = true)
        Filter.SOFT_BLACK_AND_WHITE -> threshold(bitmap, offset = 0.08f, softness = 32)
        Filter.BLACK_AND_WHITE -> threshold(bitmap, offset = 0.1f, softness = 8)
        Filter.STRONG_BLACK_AND_WHITE -> threshold(bitmap, offset = 0.04f, softness = 0)
        Filter.AUTOMATIC ->
            applyFilter(bitmap, if (isColorful(bitmap)) Filter.AUTOMATIC_COLOR else Filter.AUTOMATIC_BLACK_AND_WHITE)
        Filter.AUTOMATIC_COLOR -> applyFilter(bitmap, byRange(bitmap, Filter.SOFT_COLOR, Filter.COLOR, Filter.STRONG_COLOR))
        Filter.AUTOMATIC_MONOCHROME ->
            applyFilter(bitmap, byRange(bitmap, Filter.MONOCHROME, Filter.MONOCHROME, Filter.STRONG_MONOCHROME))
        Filter.AUTOMATIC_BLACK_AND_WHITE -> applyFilter(
            bitmap, byRange(bitmap, Filter.SOFT_BLACK_AND_WHITE, Filter.BLACK_AND_WHITE, Filter.STRONG_BLACK_AND_WHITE)
        )
    }

    /**
     * Levels stretched between the 1st and 99th luminance percentiles (by [stretch]), then
     * saturation, contrast around mid-grey and, for dark backgrounds, inversion.
     */
    private fun adjust(bitmap: Bitmap, stretch: Float, contrast: Float, saturation: Float, invert: Boolean = false): Bitmap {
        val (low, high) = percentiles(bitmap)
        val fullGain = 255f / max(1, high - low)
        val matrix = ColorMatrix(affine(1f + (fullGain - 1f) * stretch, -low * fullGain * stretch))
        matrix.postConcat(ColorMatrix().apply { setSaturation(saturation) })
        matrix.postConcat(ColorMatrix(affine(contrast, 128f * (1f - contrast))))
        if (invert) matrix.postConcat(ColorMatrix(affine(-1f, 255f)))
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(output).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        return output
    }

    /**
     * Adaptive threshold: a pixel turns black when darker than its neighbourhood's paper by more
     * than [offset]; [softness] grey levels of ramp below that keep edges smooth. The paper is the
     * brightest mean of the 16-pixel blocks around, so that large letters do not darken it.
     */
    private fun threshold(bitmap: Bitmap, offset: Float, softness: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // Halving four times averages each 16 x 16 block.
        var small = bitmap
        repeat(4) { small = Bitmap.createScaledBitmap(small, max(1, small.width / 2), max(1, small.height / 2), true) }
        val means = IntArray(small.width * small.height).also { small.getPixels(it, 0, small.width, 0, 0, small.width, small.height) }
        val paper = IntArray(means.size) { i ->
            val (sx, sy) = i % small.width to i / small.width
            var brightest = 0
            for (ny in max(0, sy - 2)..min(small.height - 1, sy + 2)) for (nx in max(0, sx - 2)..min(small.width - 1, sx + 2)) {
                brightest = max(brightest, luminance(means[ny * small.width + nx]))
            }
            (0xff shl 24) or (brightest * 0x010101)
        }
        val background = Bitmap.createScaledBitmap(
            Bitmap.createBitmap(paper, small.width, small.height, Bitmap.Config.ARGB_8888), width, height, true
        )
        val row = IntArray(width)
        val backgroundRow = IntArray(width)
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            background.getPixels(backgroundRow, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val difference = luminance(row[x]) - luminance(backgroundRow[x]) * (1f - offset)
                val value = if (softness == 0) {
                    if (difference < 0) 0 else 255
                } else {
                    (255 * (difference + softness) / softness).toInt().coerceIn(0, 255)
                }
                row[x] = (0xff shl 24) or (value shl 16) or (value shl 8) or value
            }
            output.setPixels(row, 0, width, 0, y, width, 1)
        }
        return output
    }

    /**
     * Tinted paper is not colourful; a page is when a fifth of it is strongly coloured.
     */
    private fun isColorful(bitmap: Bitmap): Boolean {
        val samples = samples(bitmap)
        return samples.count { c ->
            val r = c shr 16 and 0xff
            val g = c shr 8 and 0xff
            val b = c and 0xff
            max(r, max(g, b)) - min(r, min(g, b)) > COLORFUL_CHROMA
        } > samples.size / 5
    }

    /**
     * A wide luminance range needs only the soft variant, a narrow one the strong variant.
     */
    private fun byRange(bitmap: Bitmap, soft: Filter, normal: Filter, strong: Filter): Filter {
        val (low, high) = percentiles(bitmap)
        return when {
            high - low > 200 -> soft
            high - low > 120 -> normal
            else -> strong
        }
    }

    private fun percentiles(bitmap: Bitmap): Pair<Int, Int> {
        val values = samples(bitmap).map(::luminance).sorted()
        return values[values.size / 100] to values[values.size - 1 - values.size / 100]
    }

    private fun samples(bitmap: Bitmap): IntArray {
        val small = Bitmap.createScaledBitmap(bitmap, min(bitmap.width, 128), min(bitmap.height, 128), true)
        return IntArray(small.width * small.height).also { small.getPixels(it, 0, small.width, 0, 0, small.width, small.height) }
    }

    companion object {
        private const val STRIPS = 8
        private const val COLORFUL_CHROMA = 60

        private fun affine(scale: Float, translate: Float) = floatArrayOf(
            scale, 0f, 0f, 0f, translate,
            0f, scale, 0f, 0f, translate,
            0f, 0f, scale, 0f, translate,
            0f, 0f, 0f, 1f, 0f,
        )

        private fun distance(a: PointF, b: PointF) = hypot(a.x - b.x, a.y - b.y)

        internal fun luminance(color: Int): Int =
            ((color shr 16 and 0xff) * 299 + (color shr 8 and 0xff) * 587 + (color and 0xff) * 114) / 1000

        @JvmStatic
        @Throws(ProcessingException::class)
        fun writeJpeg(bitmap: Bitmap, file: File, quality: Int = 90) {
            try {
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            } catch (e: IOException) {
                throw ProcessingException("Cannot write ${file.absolutePath}", e)
            }
        }
    }
}
