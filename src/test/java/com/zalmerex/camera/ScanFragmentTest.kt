/*
 * Runs ScanFragment inside a FragmentActivity host under Robolectric with native graphics. Camera
 * frames come from the image file named by the ProcessCameraProvider.IMAGE_PROPERTY system
 * property. start writes the bitmap as a PNG, sets that property, attaches the fragment and
 * initializes the camera. await then polls the main looper until a callback has stored a value.
 * tearDown destroys the host and clears the property, so each test starts with no image unless it
 * supplies one.
 */
package com.zalmerex.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.zalmerex.R
import com.zalmerex.barcodeflow.BarcodeScanFlowConfiguration
import com.zalmerex.core.DocumentDetectionResult
import com.zalmerex.core.RotationAngle
import com.zalmerex.structureddata.Barcode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The host hands the fragment its Callback, and the two flags record which camera outcome
     * arrived.
     */
    class Host : FragmentActivity(), ScanFragment.CameraCallbackProvider {
        var ready = false
        var failed = false
        // Each call returns a new callback object, but all of them write into the same Host flags.
        override fun getCameraCallback() = object : ScanFragment.Callback {
            override fun onCameraReady() { ready = true }
            override fun onCameraFailure() { failed = true }
        }
    }

    /**
     * There is one controller per test instance: it is set up in start and destroyed in tearDown.
     */
    private val hostController = Robolectric.buildActivity(Host::class.java)

    @After
    fun tearDown() {
        // Destroying the host unbinds the camera, which stops its frames.
        hostController.destroy()
        // Clearing the property keeps a later test in the same JVM from seeing this image;
        // noCameraGivesCameraFailure depends on the property being unset.
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
    }

    private fun start(image: Bitmap?, setUp: ScanFragment.() -> Unit): Pair<Host, ScanFragment> {
        // A null image leaves the property unset, which is how the no-camera case is produced.
        image?.let { bitmap ->
            val file = folder.newFile("camera.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, file.path)
        }
        val host = hostController.setup().get()
        val fragment = ScanFragment().apply(setUp)
        // commitNow attaches the fragment synchronously, so its view exists before
        // initializeCamera is called.
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        fragment.initializeCamera()
        // Idling here delivers onCameraReady or onCameraFailure to the host before start returns.
        shadowOf(Looper.getMainLooper()).idle()
        return host to fragment
    }

    /**
     * Polls up to 400 times with a 25 ms sleep, about 10 seconds in all. Each pass idles the main
     * looper so callbacks posted from other threads run, and the first non-null value is returned.
     */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("Timed out")
    }

    @Test
    fun documentModeDetectsTheSheetAndCaptureWritesTheJpeg() {
        val image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(40, 40, 50))
            // The sheet is a skewed white quadrilateral with top-left (220,110), top-right
            // (590,150), bottom-right (560,500) and bottom-left (190,460).
            val sheet = Path().apply { moveTo(220f, 110f); lineTo(590f, 150f); lineTo(560f, 500f); lineTo(190f, 460f); close() }
            Canvas(this).drawPath(sheet, Paint().apply { color = Color.WHITE })
        }
        var detected: DocumentDetectionResult? = null
        val (host, fragment) = start(image) {
            detectionMode = DetectionMode.Document
            // Empty quadrangles from frames where nothing was found are skipped, so only a real
            // detection is stored.
            documentDetectionCallback = { if (!it.quadrangle.isEmpty) detected = it }
        }
        assertTrue(host.ready)
        val quadrangle = await { detected }.quadrangle
        // The analysis frame is the image itself (800x600 is below the frame limit).
        assertEquals(220f, quadrangle.topLeft.x, 8f)
        assertEquals(110f, quadrangle.topLeft.y, 8f)
        // bottomRight is compared with the third path point, (560,500), within 8 pixels.
        assertEquals(560f, quadrangle.bottomRight.x, 8f)
        assertEquals(500f, quadrangle.bottomRight.y, 8f)

        // Tap to focus: the indicator is drawn around the tap, green once focused.
        val preview = fragment.requireView().findViewById<View>(R.id.preview_surface_view)
        // A lone ACTION_UP at (100,100) in preview coordinates is handled as a tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val indicator = fragment.requireView().findViewById<View>(R.id.focus_indicator)
        val drawn = Bitmap.createBitmap(indicator.width, indicator.height, Bitmap.Config.ARGB_8888).also { indicator.draw(Canvas(it)) }
        val radius = indicator.resources.getDimensionPixelSize(R.dimen.focus_indicator_size) / 2
        // The ring is centred on the tap, so a point one radius to the right of it, shifted by the
        // preview's offset within the fragment, lies on the outline. Only RGB is compared, so
        // alpha is ignored.
        assertEquals(Color.GREEN and 0xffffff, drawn.getPixel(100 + preview.left + radius, 100 + preview.top) and 0xffffff)

        val output = File(folder.root, "capture.jpg")
        var orientation: RotationAngle? = null
        fragment.takePicture(object : FileImageCaptureCallback(output) {
            override fun onImageCaptured(imageOrientation: RotationAngle) { orientation = imageOrientation }
            // Any capture error is thrown instead of being stored.
            override fun onError(e: Exception) = throw e
        })
        assertEquals(RotationAngle.ROTATION_0, await { orientation })
        val jpeg = BitmapFactory.decodeFile(output.path)
        assertEquals(800 to 600, jpeg.width to jpeg.height)
        // The sheet covers the image centre (400,300), so red stays above 240 even after JPEG
        // compression.
        assertTrue(Color.red(jpeg.getPixel(400, 300)) > 240)
    }

    @Test
    fun barcodeModeReportsTheConfiguredQrAndEan13WithTheirBounds() {
        val image = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            val canvas = Canvas(this)
            val black = Paint().apply { color = Color.BLACK }
            fun draw(format: BarcodeFormat, text: String, width: Int, height: Int, left: Int, top: Int) {
                val matrix = MultiFormatWriter().encode(text, format, width, height)
                // The encoder's bit matrix is copied point by point in black onto the white canvas
                // at the given offset.
                for (x in 0 until width) for (y in 0 until height) if (matrix[x, y]) canvas.drawPoint((left + x).toFloat(), (top + y).toFloat(), black)
            }
            draw(BarcodeFormat.QR_CODE, "https://example.org/qr", 300, 300, 50, 100)
            // The QR code spans x 50 to 350 and y 100 to 400, and the EAN-13 spans x 450 to 850
            // and y 150 to 350. The Code 128 below it spans y 380 to 480.
            draw(BarcodeFormat.EAN_13, "4006381333931", 400, 200, 450, 150)
            // A type that the configuration does not ask for.
            draw(BarcodeFormat.CODE_128, "C-128", 400, 100, 450, 380)
        }
        var found: List<SpatialBarcode>? = null
        start(image) {
            detectionMode = DetectionMode.Barcode(BarcodeScanFlowConfiguration(setOf(Barcode.Type.QR_CODE, Barcode.Type.EAN_13)))
            barcodeDetectionCallback = object : BarcodeDetectionCallback {
                // Only callbacks with at least two codes are kept, so partial detections are
                // ignored.
                override fun onBarcodesDetected(codes: List<SpatialBarcode>) { if (codes.size >= 2) found = codes }
                override fun onDetectorInitializationFailed(error: Exception) = throw error
            }
        }
        val byType = await { found }.associateBy { it.type }
        // The key set shows that the Code 128 was left out, because only QR and EAN-13 are
        // configured.
        assertEquals(setOf(Barcode.Type.QR_CODE, Barcode.Type.EAN_13), byType.keys)
        val qr = byType.getValue(Barcode.Type.QR_CODE)
        val ean = byType.getValue(Barcode.Type.EAN_13)
        assertEquals("https://example.org/qr", qr.value)
        assertEquals("4006381333931", ean.value)
        // Sizes and bounds are in source-image pixels, so they can be compared with the offsets
        // used to draw.
        assertEquals(900 to 500, qr.sourceImageWidth to qr.sourceImageHeight)
        // The encoder adds a quiet margin inside the 300-pixel square, so the detected edges fall
        // inside the drawn area rather than on it.
        assertTrue(qr.bounds!!.left in 50..120 && qr.bounds!!.right in 280..350)
        assertTrue(ean.bounds!!.left >= 450 && ean.bounds!!.right <= 850)
    }

    @Test
    fun noCameraGivesCameraFailure() {
        // No image property is set, so the camera cannot start; the host receives onCameraFailure
        // and never onCameraReady.
        val (host, _) = start(null) { detectionMode = DetectionMode.Document }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.failed)
        assertFalse(host.ready)
    }
}
