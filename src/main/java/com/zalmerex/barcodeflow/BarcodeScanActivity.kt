/*
 * Runs a camera barcode scan flow that callers start through the nested Contract. The
 * configuration arrives as a Parcelable intent extra. ScanFragment reports detections to this
 * activity, which passes them to BarcodeScanViewModel and the overlay. The activity then reacts to
 * the view model's flows for the end state, the batch bottom sheet and vibration. Success,
 * cancellation and errors all leave as a FlowOutput under RESULT_KEY with RESULT_OK, and
 * parseResult turns any other result into cancellation.
 */
package com.zalmerex.barcodeflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmerex.R
import com.zalmerex.barcodeflow.BarcodeScanViewModel.ScanState
import com.zalmerex.camera.BarcodeDetectionCallback
import com.zalmerex.camera.DetectionMode
import com.zalmerex.camera.ScanFragment
import com.zalmerex.camera.SpatialBarcode
import com.zalmerex.camera.toBarcode
import com.zalmerex.core.ZalmeRex
import com.zalmerex.core.LicenseException
import com.zalmerex.scanflow.CameraPermissionManager
import com.zalmerex.scanflow.FlowOutput
import com.zalmerex.scanflow.ScanFlowError
import com.zalmerex.scanflow.ViewUtils
import com.zalmerex.scanflow.lockOrientationToPortraitOnPhones
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * Activity for barcode scanning flows
 */
class BarcodeScanActivity : AppCompatActivity(), ScanFragment.CameraCallbackProvider, BarcodeDetectionCallback {

    /**
     * Assigned in setupScanFragment during onCreate, and onResume and onDestroy both read it, so
     * it must be set before either runs.
     */
    private lateinit var scanFragment: ScanFragment
    private lateinit var overlayView: BarcodeOverlayView
    /**
     * These three stay null unless batch mode is enabled, which turns showBatchModeBottomSheet
     * into a no-op.
     */
    private var bottomSheetView: View? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var bottomSheetAdapter: BarcodeAdapter? = null

    /**
     * Null when the system service is unavailable or after onDestroy, so every use goes through a
     * safe call.
     */
    private var vibrator: Vibrator? = null

    companion object {
        /**
         * Contract writes and reads these same keys, so renaming one side breaks the round trip.
         */
        internal const val CONFIGURATION_KEY = "barcodeConfiguration"
        internal const val RESULT_KEY = "barcodeFlowResult"
    }

    private val viewModel: BarcodeScanViewModel by viewModels()

    private val cameraPermissionManager = CameraPermissionManager(this)

    // Configuration passed from the launch intent
    private val configuration: BarcodeScanFlowConfiguration by lazy {
        // Lazy, so the intent is read on first access in onCreate, and a missing extra throws
        // IllegalArgumentException rather than producing an error result.
        IntentCompat.getParcelableExtra(intent, CONFIGURATION_KEY, BarcodeScanFlowConfiguration::class.java)
            ?: throw IllegalArgumentException("BarcodeConfiguration is required")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge
        enableEdgeToEdge()

        // Check SDK initialization
        try {
            // finish() inside finishWithError does not return from onCreate, so the setup below
            // still runs and the activity closes afterwards.
            ZalmeRex.checkInitialization()
        } catch (e: LicenseException) {
            finishWithError(ScanFlowError.licensing("Error initializing the SDK", underlyingError = e))
        }

        lockOrientationToPortraitOnPhones()

        setContentView(R.layout.barcode_scan_activity)

        vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)

        overlayView = findViewById(R.id.barcode_overlay)

        // This is the first access to configuration, so a launch intent without it fails here.
        overlayView.overlayColor = configuration.highlightColor

        // setupUI runs first so the bottom sheet fields already exist when setupViewModel starts
        // collecting shouldShowBatchBottomSheet.
        setupUI()
        setupScanFragment()
        setupViewModel()

        cameraPermissionManager.checkPermissionGrantedAndRequestIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the camera starts on the first resume after permission has
        // been granted.
        if (cameraPermissionManager.isPermissionGranted) {
            scanFragment.initializeCamera()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity from the fragment so detections are no longer delivered to a
        // destroyed activity.
        scanFragment.barcodeDetectionCallback = null

        vibrator = null
    }

    private fun setupUI() {
        // Setup cancel button
        findViewById<View>(R.id.cancel_button).setOnClickListener {
            cancelScanningSession()
        }

        if (configuration.isBatchModeEnabled) {
            setupBottomSheet()
        }
    }

    private fun setupBottomSheet() {
        val bottomSheet = findViewById<View>(R.id.batch_mode_bottom_sheet)
        bottomSheetView = bottomSheet

        val behavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior = behavior

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // While the view model reports batch mode, a swipe that hides the sheet is turned
                // back into the collapsed state, so the list stays reachable.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && viewModel.isBatchModeEnabled) {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        val recyclerView = bottomSheet.findViewById<RecyclerView>(R.id.codes_recycler_view)
        bottomSheetAdapter = BarcodeAdapter()
        recyclerView.adapter = bottomSheetAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        val doneButton = bottomSheet.findViewById<MaterialButton>(R.id.done_button)
        doneButton.setOnClickListener {
            // The activity does not finish here; the result arrives later as ScanState.Success
            // through the scanState collector.
            viewModel.finishBatchScanning()
        }

        ViewUtils.applyColorForFilled(doneButton, configuration.menuColor, Color.WHITE)

        val titleText = bottomSheet.findViewById<TextView>(R.id.title_text)
        val emptyStateText = bottomSheet.findViewById<TextView>(R.id.empty_state_text)

        // Observe codes and update bottom sheet content
        lifecycleScope.launch {
            // Each emission replaces the whole list. For example, 3 codes enable Done, show the
            // list instead of the empty text and pick the plural title. An empty list disables
            // Done and restores the plain title.
            viewModel.detectedCodes.collect { codes ->
                bottomSheetAdapter?.submitList(codes)

                // Enable/disable done button based on whether codes exist
                doneButton.isEnabled = codes.isNotEmpty()

                // Show/hide empty state and recycler view based on codes
                if (codes.isEmpty()) {
                    emptyStateText.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    emptyStateText.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }

                // Update title
                titleText.text = if (codes.isNotEmpty()) {
                    // The first codes.size selects the plural form and the second fills its format
                    // placeholder, so 3 codes give quantity 3 with 3 shown in the text.
                    resources.getQuantityString(
                        R.plurals.gssdk_batch_mode_codes_detected,
                        codes.size,
                        codes.size
                    )
                } else {
                    getString(R.string.gssdk_batch_mode_title)
                }
            }
        }
    }

    private fun setupViewModel() {
        viewModel.initialize(configuration)

        lifecycleScope.launch {
            // Only Success and Error end the activity; every other state is ignored here.
            viewModel.scanState.collect { state ->
                when (state) {
                    is ScanState.Success -> {
                        finishWithResult(FlowOutput.Success(BarcodeScanFlowResult(state.codes)))
                    }

                    is ScanState.Error -> {
                        finishWithError(state.error)
                    }

                    else -> {
                        // No action needed
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewModel.shouldShowBatchBottomSheet.collect { shouldShow ->
                if (shouldShow && configuration.isBatchModeEnabled) showBatchModeBottomSheet()
            }
        }

        lifecycleScope.launch {
            viewModel.shouldVibrate.collect { shouldVibrate ->
                vibrator?.takeIf { shouldVibrate }?.vibrate(
                    VibrationEffect.createOneShot(
                        100,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            }
        }
    }

    private fun setupScanFragment() {
        // The detection mode is built from the same configuration the view model receives, and the
        // activity registers itself to receive onBarcodesDetected.
        scanFragment = ScanFragment().apply {
            previewAspectFill = true
            detectionMode = DetectionMode.Barcode(configuration)
            barcodeDetectionCallback = this@BarcodeScanActivity
        }

        // commitNow attaches the fragment synchronously, so it is in place before onResume calls
        // initializeCamera.
        supportFragmentManager.beginTransaction()
            .replace(R.id.scan_fragment_container, scanFragment)
            .commitNow()
    }

    internal fun showBatchModeBottomSheet() {
        bottomSheetView?.also {
            it.visibility = View.VISIBLE
            // The view is made visible before the state is set to collapsed, so the sheet appears
            // at its peek height.
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun cancelScanningSession() {
        // Cancellation is reported as an error value, the same shape parseResult produces for a
        // non-OK result.
        finishWithError(ScanFlowError.cancellation())
    }

    internal fun finishWithResult(result: FlowOutput<BarcodeScanFlowResult>) {
        val resultIntent = Intent().apply {
            // parseResult reads the value back with getSerializableExtra under RESULT_KEY.
            putExtra(RESULT_KEY, result)
        }
        // RESULT_OK is used for errors too; the real outcome is inside the FlowOutput.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    internal fun finishWithError(error: ScanFlowError) {
        finishWithResult(FlowOutput.Error(error))
    }

    // CameraCallbackProvider implementation
    override fun getCameraCallback(): ScanFragment.Callback {
        // Returns a new callback object on each call. A camera failure ends the flow with a
        // capture error, while readiness is only logged.
        return object : ScanFragment.Callback {
            override fun onCameraReady() {
                ZalmeRex.logger.debug("BarcodeScanActivity: Camera ready")
            }

            override fun onCameraFailure() {
                ZalmeRex.logger.error("BarcodeScanActivity: Camera failure")
                finishWithError(
                    ScanFlowError.capture(
                        "Camera initialization failed"
                    )
                )
            }
        }
    }

    // BarcodeDetectionCallback implementation
    override fun onBarcodesDetected(codes: List<SpatialBarcode>) {
        // The view model gets the converted codes, while the overlay gets the original
        // SpatialBarcode list.
        val detectedCodes = codes.map { it.toBarcode() }
        viewModel.onCodesDetected(detectedCodes)
        overlayView.updateDetectedCodes(codes)
    }

    override fun onDetectorInitializationFailed(error: Exception) {
        ZalmeRex.logger.error("BarcodeScanActivity: Detector initialization failed: ${error.message}")
        finishWithError(
            ScanFlowError.internal(
                message = "Barcode detector initialization failed",
                underlyingError = error
            )
        )
    }

    class Contract : ActivityResultContract<BarcodeScanFlowConfiguration, FlowOutput<BarcodeScanFlowResult>>() {
        override fun createIntent(context: Context, input: BarcodeScanFlowConfiguration): Intent {
            // Every launch writes integration_mode as simple into the private preferences; edit
            // without commit applies the change asynchronously.
            context.getSharedPreferences("com.zalmerex.prefs", Context.MODE_PRIVATE)
                .edit {
                    putString("integration_mode", "simple")
                }

            return Intent(context, BarcodeScanActivity::class.java).apply {
                putExtra(CONFIGURATION_KEY, input)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): FlowOutput<BarcodeScanFlowResult> {
            return runCatching {
                // Any other result code, such as RESULT_CANCELED from a back press, or a null
                // intent counts as cancellation.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Generics are erased, so the cast checks only FlowOutput. A missing extra
                    // gives null, which fails the non-null cast and is caught by runCatching.
                    @Suppress("UNCHECKED_CAST")
                    IntentCompat.getSerializableExtra(
                        intent, RESULT_KEY, FlowOutput::class.java
                    ) as FlowOutput<BarcodeScanFlowResult>
                } else {
                    FlowOutput.Error(ScanFlowError.cancellation())
                }
            }.getOrElse {
                // Any exception thrown while reading the result is wrapped into an error rather
                // than passed on to the caller.
                FlowOutput.Error(ScanFlowError.byWrapping(it))
            }
        }
    }
}
