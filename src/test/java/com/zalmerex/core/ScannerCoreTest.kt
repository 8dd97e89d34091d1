/*
 * Tests the core scanning pieces on synthetic bitmaps under native graphics. These are the licence
 * check, DocumentDetector on bitmaps and on NV21 buffers, ScanProcessor's perspective crop and
 * filters, and ZalmeRex.rotateImage with EXIF orientation. SHEET and sheetFrame build a rectangle
 * at a known angle, so the detected corners can be compared with exact coordinates. The detector
 * is used inside use, so it is closed after the crop has been checked.
 */
package com.zalmerex.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.exifinterface.media.ExifInterface
import com.zalmerex.scanflow.ScanFlowConfiguration.Filter
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The corners of a 200 x 140 sheet turned by 12 degrees about (200, 150). */
internal val SHEET: List<PointF> = listOf(-100f to -70f, 100f to -70f, 100f to 70f, -100f to 70f).map { (x, y) ->
    val a = Math.toRadians(12.0)
    // Each offset is rotated by 12 degrees and shifted to the centre, and corners are listed
    // top-left, top-right, bottom-right, bottom-left. For example, (100,-70) becomes about (200 +
    // 97.8 + 14.6, 150 + 20.8 - 68.5) = (312.4, 102.3).
    PointF((200 + x * cos(a) - y * sin(a)).toFloat(), (150 + x * sin(a) + y * cos(a)).toFloat())
}

/** A 400 x 300 dark frame with a cream sheet holding a dark blue bar of "text". */
internal fun sheetFrame(withSheet: Boolean = true): Bitmap =
    Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap)
        // The dark background gives the sheet strong contrast along its edges.
        canvas.drawColor(Color.rgb(60, 60, 70))
        if (withSheet) {
            val path = Path().apply { moveTo(SHEET[0].x, SHEET[0].y); SHEET.drop(1).forEach { lineTo(it.x, it.y) }; close() }
            canvas.drawPath(path, Paint().apply { color = Color.rgb(240, 235, 215) })
            // A circle of radius 12 at the centre lies inside the sheet, away from the corners
            // that are sampled after cropping.
            canvas.drawCircle(200f, 150f, 12f, Paint().apply { color = Color.rgb(30, 30, 110) })
        }
    }

/**
 * Writes the bitmap as a quality-95 JPEG and returns the same file so calls can chain; use closes
 * the stream.
 */
internal fun Bitmap.writeJpeg(file: File): File = file.also { f -> f.outputStream().use { compress(Bitmap.CompressFormat.JPEG, 95, it) } }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerCoreTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * This is a getter, so each use fetches the application that Robolectric set up for the
     * current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun licenceCheckAndKeyExpiryRefuse() {
        // Both the initialization check and the expiry lookup for an arbitrary key are expected to
        // throw LicenseException here.
        assertThrows(LicenseException::class.java) { ZalmeRex.checkInitialization() }
        assertThrows(LicenseException::class.java) { DefaultLicenseKeyExpirationDateProvider().expirationDateFor("any-key") }
    }

    @Test
    fun findsTheSheetInBitmapsAndPreviewFramesAndCropsItUpright() {
        val frame = sheetFrame()
        DocumentDetector.create(context).use { detector ->
            val result = detector.detectDocument(BitmapInput(frame))
            assertCorners(result.quadrangle, 4f)
            // Confidence levels are compared by order, so HIGH or any level after it passes.
            assertTrue(result.quadrangleConfidence!! >= DocumentDetectionResult.QuadrangleConfidenceLevel.HIGH)

            // NV21: the luminance plane comes first, here with 8 bytes of padding at each row's end.
            val stride = frame.width + 8
            // NV21 holds width*height luma bytes followed by half as many chroma bytes. With the
            // padded stride this is 408 * 300 * 3 / 2 = 183600 bytes, and the chroma is left at
            // zero.
            val nv21 = ByteArray(stride * frame.height * 3 / 2)
            for (y in 0 until frame.height) for (x in 0 until frame.width) {
                // Only the luminance plane is filled, with ScanProcessor.luminance of each pixel,
                // and the padding bytes stay zero.
                nv21[y * stride + x] = ScanProcessor.luminance(frame.getPixel(x, y)).toByte()
            }
            // The stride lets the 8 padding bytes per row be skipped; the tolerance here is 5
            // pixels, against 4 for the bitmap.
            assertCorners(detector.detectDocument(BufferInput(nv21, frame.width, frame.height, stride)).quadrangle, 5f)

            // A frame without a sheet gives an empty quadrangle rather than an exception.
            assertTrue(detector.detectDocument(BitmapInput(sheetFrame(withSheet = false))).quadrangle.isEmpty)

            val upright = ScanProcessor(context).processImage(frame, result.quadrangle, 1f, false, Filter.NONE)
            // Cropping with the detected corners turns the sheet upright at about its own 200 x
            // 140 size.
            assertEquals(200f, upright.width.toFloat(), 6f)
            assertEquals(140f, upright.height.toFloat(), 6f)
            // All four samples, 6 pixels in from each corner, must be cream with red above 200, so
            // no background shows inside the crop.
            for ((x, y) in listOf(6 to 6, upright.width - 6 to 6, 6 to upright.height - 6, upright.width - 6 to upright.height - 6)) {
                assertTrue("sheet at ($x, $y)", Color.red(upright.getPixel(x, y)) > 200)
            }
        }
    }

    private fun assertCorners(quadrangle: Quadrangle, tolerance: Float) {
        // zip pairs points by index, so the detector must report corners in the same order as
        // SHEET.
        SHEET.zip(quadrangle.points).forEach { (expected, found) ->
            assertEquals("$quadrangle", expected.x, found.x, tolerance)
            assertEquals("$quadrangle", expected.y, found.y, tolerance)
        }
    }

    @Test
    fun rotateImageAppliesExifOrientationThenTheAngle() {
        val image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply {
            // The left 40x40 half is red and the right half blue, so the turn can be read from
            // where the red ends up.
            Canvas(this).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 40f, 40f, Paint().apply { color = Color.RED }) }
        }
        // An EXIF segment (big-endian TIFF, one IFD entry: orientation 6, "rotate 90") after the JPEG's start marker.
        val exif = byteArrayOf(-1, -31, 0, 34, 69, 120, 105, 102, 0, 0, 77, 77, 0, 42, 0, 0, 0, 8, 0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        val jpeg = image.writeJpeg(folder.newFile("plain.jpg")).readBytes()
        val source = folder.newFile("source.jpg").apply { writeBytes(jpeg.copyOf(2) + exif + jpeg.copyOfRange(2, jpeg.size)) }
        // Reading the tag back makes a malformed segment fail here rather than in the rotation
        // checks.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface(source).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))

        val upright = folder.newFile("upright.jpg")
        // With ROTATION_0 only the EXIF turn applies: the 80x40 image becomes 40x80, with red on
        // top and blue below.
        ZalmeRex.rotateImage(source.path, upright.path, RotationAngle.ROTATION_0)
        android.graphics.BitmapFactory.decodeFile(upright.path).let {
            assertEquals(40 to 80, it.width to it.height)
            assertTrue(Color.red(it.getPixel(20, 10)) > 200 && Color.blue(it.getPixel(20, 70)) > 200)
        }

        // ROTATION_90 on top of the EXIF 90 gives 180 degrees in all, so the image is back to
        // 80x40 with red now on the right.
        ZalmeRex.rotateImage(source.path, upright.path, RotationAngle.ROTATION_90)
        android.graphics.BitmapFactory.decodeFile(upright.path).let {
            assertEquals(80 to 40, it.width to it.height)
            assertTrue(Color.red(it.getPixel(70, 20)) > 200 && Color.blue(it.getPixel(10, 20)) > 200)
        }
    }

    @Test
    fun filtersChangePixelsAsTheirNamesSay() {
        // Cream paper, a dark blue bar of text and a red stamp.
        val page = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.rgb(225, 215, 185))
                drawRect(20f, 50f, 140f, 58f, Paint().apply { color = Color.rgb(40, 40, 120) })
                drawRect(110f, 90f, 150f, 115f, Paint().apply { color = Color.rgb(200, 30, 30) })
            }
        }
        val processor = ScanProcessor(context)
        val paper = 10 to 10
        val text = 80 to 54
        // The sample points are the paper margin, the middle of the bar at y 50 to 58, and the
        // inside of the red box.
        val stamp = 130 to 100
        fun Bitmap.at(point: Pair<Int, Int>) = getPixel(point.first, point.second)
        fun Int.isGrey() = Color.red(this) == Color.green(this) && Color.green(this) == Color.blue(this)

        // NONE returns the very same instance, not a copy.
        assertSame(page, processor.applyFilter(page, Filter.NONE))

        processor.applyFilter(page, Filter.BLACK_AND_WHITE).let {
            assertEquals(Color.WHITE, it.at(paper))
            assertEquals(Color.BLACK, it.at(text))
            // The red stamp comes out grey, so this filter drops colour entirely.
            assertTrue(it.at(stamp).isGrey())
        }
        processor.applyFilter(page, Filter.MONOCHROME).let {
            assertTrue(listOf(paper, text, stamp).all { p -> it.at(p).isGrey() })
            // Grey levels keep their order, with the paper more than 100 brighter than the text.
            assertTrue(Color.red(it.at(paper)) > Color.red(it.at(text)) + 100)
        }
        processor.applyFilter(page, Filter.COLOR).let {
            // COLOR raises the paper's blue towards white while the stamp stays clearly red.
            assertTrue(Color.blue(it.at(paper)) > Color.blue(page.at(paper)))
            assertTrue(Color.red(it.at(stamp)) > Color.green(it.at(stamp)) + 100)
        }
        processor.applyFilter(page, Filter.DARK_BACKGROUND).let {
            // Brightness is inverted: the dark text turns light and the light paper turns dark.
            assertTrue(Color.red(it.at(text)) > 150 && Color.red(it.at(paper)) < 80)
        }
        // Off-white paper with a thick stroke: white paper and a solid stroke, also when soft.
        val bold = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.rgb(230, 230, 230)); drawRect(40f, 20f, 100f, 100f, Paint().apply { color = Color.rgb(20, 20, 20) }) }
        }
        processor.applyFilter(bold, Filter.SOFT_BLACK_AND_WHITE).let {
            assertEquals(Color.WHITE, it.at(paper))
            // The point (70,60) lies inside the 60x80 stroke, so the soft variant keeps the whole
            // stroke dark, not just its edges.
            assertTrue(Color.red(it.at(70 to 60)) < 64)
        }
        // Cream paper is not colourful, so the automatic filter picks black and white.
        assertTrue(processor.applyFilter(page, Filter.AUTOMATIC).at(paper).isGrey())
    }
}
