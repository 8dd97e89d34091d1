/*
 * DocumentDetector turns a file, bitmap or NV21 buffer into a LuminanceGrid and lets the grid do
 * the detection. Its only state is a closed flag, so closeImpl runs at most once. Each from*
 * factory records how many input pixels one cell spans, and detect uses that scale to return
 * corners in input pixels. detect rejects frames with too little contrast, or with a bright region
 * too small or too large. Otherwise it grades the quadrangle by fill ratio times contrast.
 */
package com.zalmerex.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.zalmerex.core.DocumentDetectionResult.QuadrangleConfidenceLevel
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.max

/**
 * Stand-in for the absent native engine: finds the four corners of a bright sheet on a darker
 * background, in plain Kotlin on a downscaled luminance grid. The grid is split by Otsu's
 * threshold, the largest bright region is taken as the sheet, and its extreme points along the
 * diagonals are its corners.
 */
open class DocumentDetector(private val nativeHandle: Long) : Closeable {

    /**
     * Set before closeImpl runs, so a second close, even one made from inside closeImpl, does
     * nothing.
     */
    private var closed = false

    /**
     * Releases what the handle holds; the stand-in engine holds nothing.
     */
    protected open fun closeImpl(handle: Long) {}

    override fun close() {
        if (!closed) {
            closed = true
            closeImpl(nativeHandle)
        }
    }

    /**
     * Corners are given in the input's pixel coordinates; no sheet gives an empty quadrangle.
     */
    @Throws(ProcessingException::class)
    open fun detectDocument(input: DocumentDetectionInput): DocumentDetectionResult {
        // The when has no else, so each new input kind needs a branch here. A bitmap's own pixels
        // are the output coordinates, hence its pixel scale of 1.
        val grid = when (input) {
            is FileInput -> LuminanceGrid.fromFile(input)
            is BitmapInput -> LuminanceGrid.fromBitmap(input.bitmap, 1f)
            is BufferInput -> LuminanceGrid.fromNv21(input)
        }
        return grid.detect()
    }

    companion object {
        /**
         * The context is unused, and the handle is 0, which the default closeImpl ignores.
         */
        @JvmStatic
        fun create(context: Context): DocumentDetector = DocumentDetector(0L)
    }
}

/**
 * Luminance (0-255) of an image at most MAX_SIDE pixels a side; one cell covers [scale] pixels.
 */
private class LuminanceGrid(val width: Int, val height: Int, val values: IntArray, val scale: Float) {

    fun detect(): DocumentDetectionResult {
        // Counts cells for each luminance value; the factories keep every value within 0-255.
        val histogram = IntArray(256).also { h -> values.forEach { h[it]++ } }
        val threshold = otsuThreshold(histogram)
        // Dark cells are those at or below the threshold and bright cells those above it, matching
        // the greater-than test in largestRegion.
        val darkMean = mean(histogram, 0, threshold)
        val brightMean = mean(histogram, threshold + 1, 255)
        // A plain frame has no dark or no bright part, and its means are NaN.
        if (!(brightMean - darkMean >= MIN_CONTRAST)) return noDocument()

        val region = largestRegion(threshold)
        // With a 320x240 grid (76800 cells), a region below 3840 cells or above 76416 is rejected
        // as noise or as a frame that is all sheet.
        if (region.size < values.size * MIN_AREA_RATIO || region.size > values.size * MAX_AREA_RATIO) return noDocument()

        // Extreme points along the diagonals: top-left minimises x + y, bottom-right maximises it,
        // top-right maximises x - y and bottom-left minimises it.
        var tl = region[0]; var tr = tl; var br = tl; var bl = tl
        for (index in region) {
            val sum = x(index) + y(index)
            val diff = x(index) - y(index)
            // Strict comparisons keep the first cell in the region's order when two cells tie.
            if (sum < x(tl) + y(tl)) tl = index
            if (sum > x(br) + y(br)) br = index
            if (diff > x(tr) - y(tr)) tr = index
            if (diff < x(bl) - y(bl)) bl = index
        }
        // Adding 0.5 takes each cell's centre; for example, cell (10, 20) at scale 4 becomes (42,
        // 82) in input pixels.
        val corners = listOf(tl, tr, br, bl).map { PointF((x(it) + 0.5f) * scale, (y(it) + 0.5f) * scale) }
        val quadrangle = Quadrangle(corners[0], corners[1], corners[2], corners[3])

        // A clean sheet fills its quadrangle and stands well out of the background.
        val quadArea = polygonArea(listOf(tl, tr, br, bl).map { PointF(x(it) + 0.5f, y(it) + 0.5f) }) + 1f
        val fill = (region.size / quadArea).coerceAtMost(1f)
        // For example, a fill of 0.95 and a contrast of 100 give 0.95 x 0.833 = 0.79, which is
        // MEDIUM.
        val score = fill * ((brightMean - darkMean) / FULL_CONTRAST).coerceAtMost(1f)
        val confidence = when {
            score >= 0.9f -> QuadrangleConfidenceLevel.HIGHEST
            score >= 0.8f -> QuadrangleConfidenceLevel.HIGH
            score >= 0.65f -> QuadrangleConfidenceLevel.MEDIUM
            score >= 0.5f -> QuadrangleConfidenceLevel.LOW
            else -> QuadrangleConfidenceLevel.LOWEST
        }
        return DocumentDetectionResult(quadrangle, confidence)
    }

    /**
     * Cells are stored row by row, so index = y * width + x.
     */
    private fun x(index: Int) = index % width
    private fun y(index: Int) = index / width

    private fun noDocument() = DocumentDetectionResult(Quadrangle.empty(), QuadrangleConfidenceLevel.LOWEST)

    /**
     * Cells of the largest 4-connected region brighter than [threshold].
     */
    private fun largestRegion(threshold: Int): IntArray {
        // Cells are marked when pushed, so each cell enters the stack at most once, and
        // values.size slots are always enough.
        val visited = BooleanArray(values.size)
        val stack = IntArray(values.size)
        var best = IntArray(0)
        for (start in values.indices) {
            // Each unvisited bright cell starts a new flood fill; dark cells are only skipped,
            // never marked.
            if (visited[start] || values[start] <= threshold) continue
            val cells = ArrayList<Int>()
            var top = 0
            stack[top++] = start
            visited[start] = true
            while (top > 0) {
                val index = stack[--top]
                cells.add(index)
                val cx = x(index)
                val cy = y(index)
                for ((nx, ny) in arrayOf(cx - 1 to cy, cx + 1 to cy, cx to cy - 1, cx to cy + 1)) {
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue
                    val next = ny * width + nx
                    if (!visited[next] && values[next] > threshold) {
                        visited[next] = true
                        stack[top++] = next
                    }
                }
            }
            // Only a strictly larger region replaces the best one, so the first found wins a tie.
            // When no cell is bright, the empty result fails the area check in detect before
            // region[0] is read.
            if (cells.size > best.size) best = cells.toIntArray()
        }
        return best
    }

    companion object {
        private const val MAX_SIDE = 320
        private const val MIN_CONTRAST = 40f
        private const val FULL_CONTRAST = 120f
        private const val MIN_AREA_RATIO = 0.05f
        private const val MAX_AREA_RATIO = 0.995f

        fun fromFile(input: FileInput): LuminanceGrid {
            val path = input.imageFile.absolutePath
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0) throw ProcessingException("Cannot decode $path")
            var sampleSize = 1
            // Doubles the sample size while the longer side would stay at least MAX_SIDE; for
            // example, 4000x3000 gives 8 and decodes at 500x375.
            while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
            val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: throw ProcessingException("Cannot decode $path")
            // The pixel scale maps decoded pixels back to the file's full width, for example 4000
            // / 500 = 8.
            return fromBitmap(bitmap, bounds.outWidth.toFloat() / bitmap.width)
        }

        fun fromBitmap(bitmap: Bitmap, pixelScale: Float): LuminanceGrid {
            // The factor is at least 1, so images are only ever shrunk; a 500x375 bitmap scales by
            // 1.5625 to 320x240.
            val factor = max(1f, max(bitmap.width, bitmap.height) / MAX_SIDE.toFloat())
            val width = max(1, (bitmap.width / factor).toInt())
            val height = max(1, (bitmap.height / factor).toInt())
            val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
            val pixels = IntArray(width * height)
            scaled.getPixels(pixels, 0, width, 0, 0, width, height)
            val values = IntArray(pixels.size) { ScanProcessor.luminance(pixels[it]) }
            // One cell spans bitmap.width / width bitmap pixels, times pixelScale to reach input
            // pixels; following the file example, 500 / 320 x 8 = 12.5.
            return LuminanceGrid(width, height, values, pixelScale * bitmap.width / width)
        }

        /**
         * NV21 starts with the Y (luminance) plane, one byte a pixel, rows [BufferInput.previewStride] apart.
         */
        fun fromNv21(input: BufferInput): LuminanceGrid {
            // Ceiling division gives a whole-pixel step; for example, a 1280x720 frame gives step
            // 4 and a 320x180 grid.
            val step = (max(input.previewWidth, input.previewHeight) + MAX_SIDE - 1) / MAX_SIDE
            val width = input.previewWidth / step
            val height = input.previewHeight / step
            val values = IntArray(width * height) {
                // Samples the top-left pixel of each step-by-step block rather than averaging the
                // block.
                input.imageBuffer[(it / width) * step * input.previewStride + (it % width) * step].toInt() and 0xff
            }
            return LuminanceGrid(width, height, values, step.toFloat())
        }

        private fun otsuThreshold(histogram: IntArray): Int {
            val total = histogram.sum().toDouble()
            val sumAll = histogram.indices.sumOf { it.toDouble() * histogram[it] }
            var weightBelow = 0.0
            var sumBelow = 0.0
            var bestVariance = -1.0
            var best = 0
            // t is the highest dark value; stopping at 254 leaves value 255 for the bright class.
            for (t in 0 until 255) {
                weightBelow += histogram[t]
                sumBelow += t.toDouble() * histogram[t]
                val weightAbove = total - weightBelow
                // Thresholds that leave a class empty are skipped. If all of them do, 0 is
                // returned, and the NaN contrast check in detect rejects the frame.
                if (weightBelow == 0.0 || weightAbove == 0.0) continue
                val difference = sumBelow / weightBelow - (sumAll - sumBelow) / weightAbove
                // Between-class variance up to a constant factor: the product of the class weights
                // times the squared difference of their means.
                val variance = weightBelow * weightAbove * difference * difference
                if (variance > bestVariance) {
                    bestVariance = variance
                    best = t
                }
            }
            return best
        }

        private fun mean(histogram: IntArray, from: Int, to: Int): Float {
            var count = 0L
            var sum = 0L
            for (v in from..to) {
                count += histogram[v]
                sum += v.toLong() * histogram[v]
            }
            // NaN marks an empty class and makes the contrast check in detect fail.
            return if (count == 0L) Float.NaN else sum.toFloat() / count
        }

        /**
         * Shoelace formula; taking the absolute value makes the result the same whichever way the
         * corners run.
         */
        fun polygonArea(points: List<PointF>): Float =
            abs(points.indices.sumOf { i ->
                val a = points[i]
                val b = points[(i + 1) % points.size]
                (a.x * b.y - b.x * a.y).toDouble()
            }.toFloat()) / 2f
    }
}
