// Stand-in for CameraX core (androidx.camera:camera-core): no camera device exists here and CameraX
// cannot be driven without one, so this file holds only the members that com.zalmerex.camera calls.
// The use cases keep their settings; once bound by ProcessCameraProvider's stand-in they are served by
// StandInCamera, which makes preview and analysis frames and JPEG captures from one image file.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Size
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.util.Consumer
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val format: Int
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}

class ResolutionInfo(val resolution: Size, val cropRect: Rect, val rotationDegrees: Int)

abstract class UseCase {
    internal var camera: StandInCamera? = null
}

class CameraSelector private constructor() {
    companion object {
        /**
         * This selector holds no lens-facing filter, unlike CameraX's, which picks a back-facing
         * camera.
         */
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface Camera {
    val cameraControl: CameraControl
}

interface CameraControl {
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
}

/** An image file is in focus everywhere, so the point plays no part here. */
class MeteringPoint internal constructor()

class SurfaceOrientedMeteringPointFactory(width: Float, height: Float) {
    /**
     * The x and y are dropped, as are the factory's width and height; CameraX's factory maps them
     * into a normalized point.
     */
    fun createPoint(x: Float, y: Float) = MeteringPoint()
}

class FocusMeteringAction private constructor() {
    class Builder(point: MeteringPoint) {
        /**
         * The point is ignored and nothing is kept, whereas CameraX builds the action around that
         * point with AF, AE and AWB metering by default.
         */
        fun build() = FocusMeteringAction()
    }
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)

class Preview private constructor() : UseCase() {
    class Builder {
        fun build() = Preview()
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    internal var surfaceProvider: SurfaceProvider? = null
    internal var surface: Surface? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        // Only stored here: a provider set after binding gets no request, since requests go out
        // only when the camera opens; CameraX sends a request to a provider set while bound.
        surfaceProvider = provider
    }

    val resolutionInfo: ResolutionInfo?
        get() = camera?.let { ResolutionInfo(Size(it.frameWidth, it.frameHeight), Rect(0, 0, it.frameWidth, it.frameHeight), 0) }
}

class SurfaceRequest internal constructor(private val preview: Preview) {
    class Result internal constructor()

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        /**
         * The executor and result listener are ignored, so the listener is never told that the
         * surface was released, unlike CameraX.
         */
        preview.surface = surface
    }
}

class ImageCaptureException(message: String) : Exception(message)

/**
 * The flash mode is kept, but capture never reads it, unlike CameraX, where it decides whether the
 * flash fires.
 */
class ImageCapture private constructor(var flashMode: Int) : UseCase() {
    class Builder {
        private var flashMode = FLASH_MODE_OFF
        fun setFlashMode(flashMode: Int) = apply { this.flashMode = flashMode }
        fun build() = ImageCapture(flashMode)
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val camera = camera
        if (camera == null) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a valid Camera")) }
        } else {
            camera.capture(executor, callback)
        }
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }
}

/** Frames are YUV_420_888 and only the latest is kept: the next frame waits until the last one is closed. */
class ImageAnalysis private constructor() : UseCase() {
    class Builder {
        fun build() = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }
}

/**
 * The camera device's stand-in: every 100 ms it draws the image on the preview surface and hands an
 * analysis frame (the image at most 1280 pixels wide or high, as YUV_420_888 with padded rows) to the
 * analyzer; a capture is the whole image as JPEG. Rotation is always 0: the image is upright.
 */
internal class StandInCamera(imageFile: File, private val useCases: List<UseCase>) : Camera, CameraControl {
    private val image: Bitmap = BitmapFactory.decodeFile(imageFile.path)
        ?: throw IllegalArgumentException("Camera image cannot be read: $imageFile")
    private val frame: Bitmap = (1280f / maxOf(image.width, image.height)).coerceAtMost(1f).let { scale ->
        Bitmap.createScaledBitmap(image, (image.width * scale).toInt() and 1.inv(), (image.height * scale).toInt() and 1.inv(), true)
    }
    val frameWidth = frame.width
    val frameHeight = frame.height
    private val frameInUse = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadScheduledExecutor()

    override val cameraControl: CameraControl get() = this

    fun open() {
        useCases.forEach { it.camera = this }
        useCases.filterIsInstance<Preview>().forEach { preview ->
            preview.surfaceProvider?.onSurfaceRequested(SurfaceRequest(preview))
        }
        worker.scheduleWithFixedDelay(::serveFrame, 0, 100, TimeUnit.MILLISECONDS)
    }

    fun close() {
        worker.shutdownNow()
        useCases.forEach { it.camera = null }
    }

    private fun serveFrame() {
        for (useCase in useCases) {
            if (useCase is Preview) useCase.surface?.takeIf { it.isValid }?.let { surface ->
                val canvas: Canvas = surface.lockCanvas(null)
                canvas.drawBitmap(frame, null, Rect(0, 0, canvas.width, canvas.height), null)
                surface.unlockCanvasAndPost(canvas)
            }
            if (useCase is ImageAnalysis) useCase.analyzer?.let { (executor, analyzer) ->
                if (frameInUse.compareAndSet(false, true)) {
                    val yuvFrame = yuvFrame()
                    executor.execute { analyzer.analyze(yuvFrame) }
                }
            }
        }
    }

    fun capture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        worker.execute {
            val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            val proxy = Proxy(ImageFormat.JPEG, image.width, image.height, arrayOf<ImageProxy.PlaneProxy>(Plane(0, 0, ByteBuffer.wrap(jpeg)))) {}
            executor.execute { callback.onCaptureSuccess(proxy) }
        }
    }

    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        // An image file is always in focus.
        CallbackToFutureAdapter.getFuture { it.set(FocusMeteringResult(true)) }

    /** BT.601 full-range YUV, chroma from the top-left pixel of each 2x2 block, rows padded to 64 bytes. */
    private fun yuvFrame(): ImageProxy {
        val width = frameWidth
        val height = frameHeight
        val pixels = IntArray(width * height).also { frame.getPixels(it, 0, width, 0, 0, width, height) }
        val yStride = (width + 63) / 64 * 64
        val cStride = (width / 2 + 63) / 64 * 64
        val y = ByteArray(yStride * height)
        val u = ByteArray(cStride * (height / 2))
        val v = ByteArray(cStride * (height / 2))
        for (row in 0 until height) for (col in 0 until width) {
            val p = pixels[row * width + col]
            val r = p shr 16 and 0xff
            val g = p shr 8 and 0xff
            val b = p and 0xff
            y[row * yStride + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val c = row / 2 * cStride + col / 2
                u[c] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                v[c] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
            }
        }
        val planes = arrayOf<ImageProxy.PlaneProxy>(Plane(yStride, 1, ByteBuffer.wrap(y)), Plane(cStride, 1, ByteBuffer.wrap(u)), Plane(cStride, 1, ByteBuffer.wrap(v)))
        return Proxy(ImageFormat.YUV_420_888, width, height, planes) { frameInUse.set(false) }
    }

    private class Plane(override val rowStride: Int, override val pixelStride: Int, override val buffer: ByteBuffer) : ImageProxy.PlaneProxy

    private class Proxy(
        override val format: Int,
        override val width: Int,
        override val height: Int,
        override val planes: Array<ImageProxy.PlaneProxy>,
        private val onClose: () -> Unit
    ) : ImageProxy {
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = 0
        }

        override fun close() = onClose()
    }
}
