/*
 * Runs the camera for a scan screen with CameraX. onCreateView finds the views and sets up tap to
 * focus. The host then calls initializeCamera, which binds preview, capture and an optional
 * analysis use case to the view's lifecycle. Analysis frames are copied to NV21 on a single-thread
 * executor and go to either the document detector or ML Kit's barcode scanner. Their results are
 * posted to the main thread through the matching callback. previewAspectFill is read in
 * onCreateView and detectionMode in initializeCamera, so each must be set before that call.
 * onDestroyView releases the camera references, the executor and the detectors.
 */
package com.zalmerex.camera

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.zalmerex.R
import com.zalmerex.camera.util.extensions.setBarcodeFormats
import com.zalmerex.camera.util.extensions.toByteArray
import com.zalmerex.camera.util.extensions.toPrettyString
import com.zalmerex.camera.util.extensions.yuv_420_888toNv21
import com.zalmerex.core.BufferInput
import com.zalmerex.core.DocumentDetectionResult
import com.zalmerex.core.DocumentDetector
import com.zalmerex.core.RotationAngle
import com.zalmerex.core.ZalmeRex
import com.zalmerex.structureddata.Barcode
import com.zalmerex.util.threads.SingleExecutorDispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Camera screen part: the preview, tap to focus, picture capture and real-time detection as
 * [detectionMode] says. The host (parent fragment or activity) implements [CameraCallbackProvider].
 */
class ScanFragment : Fragment() {

    /**
     * Sent by initializeCamera: onCameraReady after a successful bind, and onCameraFailure when
     * getting the provider or binding throws.
     */
    interface Callback {
        fun onCameraReady()
        fun onCameraFailure()
    }

    /**
     * cameraCallback looks on the parent fragment first and then on the activity; when neither
     * implements it, camera results are not reported.
     */
    interface CameraCallbackProvider {
        fun getCameraCallback(): Callback
    }

    /**
     * Whether the preview fills the screen (cropping the frames) rather than fitting inside it.
     */
    var previewAspectFill: Boolean = false

    /**
     * Read by createImageAnalysis each time initializeCamera runs; Disabled binds no analysis use
     * case.
     */
    var detectionMode: DetectionMode = DetectionMode.Disabled

    var barcodeDetectionCallback: BarcodeDetectionCallback? = null

    /**
     * Called on the main thread with the document found in each analysed frame in [DetectionMode.Document];
     * the quadrangle is empty when there is none.
     */
    var documentDetectionCallback: ((DocumentDetectionResult) -> Unit)? = null

    var flashMode: FlashMode = FlashMode.AUTO
        set(value) {
            // Before the camera is bound, imageCapture is null and the mode is only stored;
            // initializeCamera builds the capture with it.
            field = value
            imageCapture?.flashMode = value.code
        }

    private lateinit var previewView: PreviewSurfaceView
    private lateinit var focusIndicator: FocusIndicator
    private lateinit var shutterView: View

    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on the first bind that needs analysis, and shut down in onDestroyView.
     */
    private var analysisExecutor: ExecutorService? = null
    /**
     * Lives as long as the fragment, not its view: onDestroyView only waits on it, and onDestroy
     * closes it.
     */
    private val detectionDispatcher = SingleExecutorDispatcher<Unit>()
    /**
     * Kept across binds so initializeCamera reuses the same detector or scanner; both are closed
     * and cleared with the view.
     */
    private var documentDetector: DocumentDetector? = null
    private var barcodeScanner: BarcodeScanner? = null

    /**
     * Evaluated on each access, so a host attached later is still found.
     */
    private val cameraCallback: Callback?
        get() = (parentFragment as? CameraCallbackProvider ?: activity as? CameraCallbackProvider)?.getCameraCallback()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.scan_fragment, container, false)
        previewView = view.findViewById(R.id.preview_surface_view)
        previewView.aspectFill = previewAspectFill
        focusIndicator = view.findViewById<DefaultFocusIndicator>(R.id.focus_indicator)
        shutterView = view.findViewById(R.id.shutter_view)
        setUpTapToFocus()
        return view
    }

    /**
     * Binds preview, capture and, unless detection is disabled, analysis to the camera, then tells the
     * host through [Callback]. Binding again replaces the previous binding.
     */
    fun initializeCamera() {
        // Runs in the view's lifecycle scope, so a pending provider lookup is cancelled if the
        // view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val cameraProvider = ProcessCameraProvider.awaitInstance(requireContext())
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider { request ->
                        // A SurfaceView without a window surface (as under a test) shows no preview.
                        previewView.holder.surface?.let { request.provideSurface(it, ContextCompat.getMainExecutor(requireContext())) {} }
                    }
                }
                val capture = ImageCapture.Builder().setFlashMode(flashMode.code).build()
                val useCases = listOfNotNull(preview, capture, createImageAnalysis())
                // Unbinding first makes a second call replace every use case instead of adding to
                // them.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, *useCases.toTypedArray())
                // Stored only after a successful bind; from then on flashMode changes and
                // takePicture reach this capture.
                imageCapture = capture
                // resolutionInfo can be null when no resolution has been chosen; the surface then
                // keeps its current aspect ratio.
                preview.resolutionInfo?.let {
                    ZalmeRex.logger.debug("ScanFragment: preview ${it.toPrettyString()}")
                    previewView.setAspectRatio(it.resolution.width, it.resolution.height, it.rotationDegrees)
                }
                cameraCallback?.onCameraReady()
            } catch (e: Exception) {
                // Any exception from the provider, from building the use cases or from binding is
                // logged and reported to the host.
                ZalmeRex.logger.error("ScanFragment: camera initialization failed: ${e.message}")
                cameraCallback?.onCameraFailure()
            }
        }
    }

    /**
     * Captures a JPEG picture, with the shutter animation. The callback is called on the main thread.
     */
    fun takePicture(callback: ImageCaptureCallback) {
        // Without a bound capture, the error is reported at once and no shutter animation runs.
        val capture = imageCapture ?: return callback.onError(IllegalStateException("Camera is not initialized"))
        animateShutter()
        capture.takePicture(ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // Read before the image is closed on the next line.
                val rotation = image.imageInfo.rotationDegrees
                // use closes the ImageProxy once toByteArray has read it, so the capture pipeline
                // can reuse the buffer.
                val bytes = image.use { it.toByteArray() }
                callback.onImageCaptured(bytes, RotationAngle.entries.first { it.degrees == rotation })
            }

            override fun onError(exception: ImageCaptureException) {
                callback.onError(exception)
            }
        })
    }

    private fun createImageAnalysis(): ImageAnalysis? {
        // Chooses the per-frame work once per bind; the lambda takes NV21 bytes, frame width,
        // frame height and rotation in degrees.
        val detect: ((ByteArray, Int, Int, Int) -> Unit) = when (val mode = detectionMode) {
            // Returning null here leaves analysis out of the bind through listOfNotNull, and no
            // executor is created.
            DetectionMode.Disabled -> return null
            DetectionMode.Document -> {
                // Created only on first need, then reused by later binds.
                val detector = documentDetector ?: DocumentDetector.create(requireContext()).also { documentDetector = it }
                ({ nv21, width, height, _ ->
                    val result = detector.detectDocument(BufferInput(nv21, width, height, width))
                    // The callback is read when the posted block runs, so one cleared in the
                    // meantime receives nothing.
                    mainHandler.post { documentDetectionCallback?.invoke(result) }
                })
            }
            is DetectionMode.Barcode -> {
                // If the ML Kit client cannot be built, the callback is told and the camera binds
                // without analysis; preview and capture still work.
                val scanner = barcodeScanner ?: try {
                    val options = BarcodeScannerOptions.Builder().apply { setBarcodeFormats(mode.configuration.supportedCodeTypes) }.build()
                    BarcodeScanning.getClient(options).also { barcodeScanner = it }
                } catch (e: Exception) {
                    barcodeDetectionCallback?.onDetectorInitializationFailed(e)
                    return null
                }
                ({ nv21, width, height, rotation ->
                    val image = InputImage.fromByteArray(nv21, width, height, rotation, InputImage.IMAGE_FORMAT_NV21)
                    // ML Kit gives bounds in the upright image, which is swapped for sideways frames.
                    val (uprightWidth, uprightHeight) = if (rotation % 180 == 0) width to height else height to width
                    // Tasks.await blocks the thread running detect until ML Kit finishes. Codes
                    // without a raw value, or with a format that matches no Barcode.Type, are
                    // dropped.
                    val codes = Tasks.await(scanner.process(image)).mapNotNull { code ->
                        val value = code.rawValue ?: return@mapNotNull null
                        val type = Barcode.Type.entries.firstOrNull { it.mlkitFormat == code.format } ?: return@mapNotNull null
                        // Each code carries the upright frame size so an overlay can scale its
                        // bounds; for example, a 640x480 frame at 90 degrees gives 480x640.
                        SpatialBarcode(value, type, code.boundingBox, uprightWidth, uprightHeight)
                    }
                    mainHandler.post { barcodeDetectionCallback?.onBarcodesDetected(codes) }
                })
            }
        }
        // A single thread per view, reused by later binds, so the analyzer sees frames one at a
        // time.
        val executor = analysisExecutor ?: Executors.newSingleThreadExecutor().also { analysisExecutor = it }
        return ImageAnalysis.Builder().build().apply {
            setAnalyzer(executor) { image ->
                // The frame is copied out and closed at once, so the camera can deliver the next one;
                // the dispatcher then works only on the newest frame.
                val (width, height, rotation) = Triple(image.width, image.height, image.imageInfo.rotationDegrees)
                val nv21 = image.use { it.yuv_420_888toNv21() }
                // A failure inside detect is only logged here, and analysis continues with later
                // frames.
                detectionDispatcher.submitNow({ detect(nv21, width, height, rotation) }) { result ->
                    result.exceptionOrNull()?.let { ZalmeRex.logger.error("ScanFragment: detection failed: ${it.message}") }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpTapToFocus() {
        previewView.setOnTouchListener { view, event ->
            val camera = camera
            // Only a finger lift starts focusing, and taps before the camera is bound do nothing;
            // every event is consumed either way.
            if (event.action != MotionEvent.ACTION_UP || camera == null) return@setOnTouchListener true
            // Touch coordinates are relative to the preview, so its left and top are added to
            // place the indicator in the parent's coordinates.
            focusIndicator.setPosition(event.x.toInt() + view.left, event.y.toInt() + view.top)
            focusIndicator.showStart()
            // Normalises the tap against the preview's current width and height before CameraX
            // meters that point.
            val point = SurfaceOrientedMeteringPointFactory(view.width.toFloat(), view.height.toFloat()).createPoint(event.x, event.y)
            val future = camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
            future.addListener({
                // A failed or cancelled focus request shows as unsuccessful instead of throwing
                // out of the listener.
                focusIndicator.showFinished(runCatching { future.get().isFocusSuccessful }.getOrDefault(false))
                // The indicator is hidden FOCUS_INDICATOR_DURATION_MS after focusing ends,
                // whatever the outcome.
                mainHandler.postDelayed({ focusIndicator.hide() }, FOCUS_INDICATOR_DURATION_MS)
            }, ContextCompat.getMainExecutor(requireContext()))
            true
        }
    }

    private fun animateShutter() {
        // The shutter view stays transparent after the fade out.
        val fadeOut = AnimationUtils.loadAnimation(requireContext(), R.anim.shutter_fade_out).apply { fillAfter = true }
        val fadeIn = AnimationUtils.loadAnimation(requireContext(), R.anim.shutter_fade_in)
        // The flash has two steps: the view fades in, and the end of that animation starts the
        // fade out.
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) = shutterView.startAnimation(fadeOut)
        })
        shutterView.visibility = View.VISIBLE
        shutterView.startAnimation(fadeIn)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that taps and takePicture find no camera once the view is gone.
        camera = null
        imageCapture = null
        analysisExecutor?.shutdown()
        analysisExecutor = null
        // The detectors are closed only after awaitIdle on the dispatcher that runs detection;
        // keep that order when changing teardown.
        detectionDispatcher.awaitIdle()
        documentDetector?.close()
        documentDetector = null
        barcodeScanner?.close()
        barcodeScanner = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed here rather than with the view, because one dispatcher serves every view this
        // fragment creates.
        detectionDispatcher.close()
    }

    private companion object {
        const val FOCUS_INDICATOR_DURATION_MS = 1000L
    }
}
