/*
 * Hosts the scan flow as a stack of fragments in R.id.container and returns a FlowOutput through
 * ScanActivity.Contract. The configuration comes from the launch intent. The view model, built by
 * a factory with that configuration, does the page work, while this activity picks the next
 * screen. Camera scans start from CameraFragment; library imports queue the picked URIs in
 * pendingImports and send each in turn through crop validation and post-processing. Every exit
 * goes through finishWithResult, so errors and cancellations also arrive as RESULT_OK with a
 * FlowOutput extra.
 */
package com.zalmerex.scanflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zalmerex.R
import com.zalmerex.core.LicenseException
import com.zalmerex.core.ZalmeRex
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * Activity for document scan flows: camera or import, crop validation, post-processing of each
 * page, final review, then the result.
 */
class ScanActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys shared by the activity and Contract; the writer and the reader use the
         * same constants.
         */
        internal const val CONFIGURATION_KEY = "scanConfiguration"
        internal const val RESULT_KEY = "scanFlowResult"
        /**
         * Request key the border detection screen answers on; the listener in onCreate reads
         * RESULT_CANCELED and RESULT_PAGE from its bundle.
         */
        internal const val CROP_REQUEST_KEY = "SCAN_CROP_REQUEST"
    }

    // Configuration passed from the launch intent
    private val configuration: ScanFlowConfiguration by lazy {
        // Lazy, so the intent is read on first use; a missing extra throws
        // IllegalArgumentException at that point.
        IntentCompat.getParcelableExtra(intent, CONFIGURATION_KEY, ScanFlowConfiguration::class.java)
            ?: throw IllegalArgumentException("ScanFlowConfiguration is required")
    }

    internal val viewModel: ScanFlowViewModel by viewModels {
        ScanFlowViewModel.Factory(application, configuration)
    }

    /**
     * Any exception escaping a coroutine launched with this handler ends the flow with that
     * exception wrapped as a ScanFlowError.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception -> finishWithError(exception) }

    // Imported images wait here and go through crop validation and post-processing one by one.
    private val pendingImports = ArrayDeque<Uri>()

    /**
     * With the CAMERA source an empty pick passes through, and importPages then does nothing,
     * leaving the current screen shown.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        // Picking nothing from an import source leaves nothing to scan, so the flow is cancelled.
        if (uris.isEmpty() && configuration.source != ScanFlowConfiguration.Source.CAMERA) {
            finishWithError(ScanFlowError.cancellation())
        } else {
            importPages(uris)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge
        enableEdgeToEdge()

        // Check SDK initialization
        try {
            // Checked first; a LicenseException ends the flow with a licensing error.
            ZalmeRex.checkInitialization()
        } catch (e: LicenseException) {
            finishWithError(ScanFlowError.licensing("Error initializing the SDK", underlyingError = e))
        }

        lockOrientationToPortraitOnPhones()

        setContentView(R.layout.scan_activity)

        // Created here through its factory, so the fragments' activityViewModels() find this instance.
        try {
            viewModel.createOutputDirectoryIfNeeded()
        } catch (e: ScanFlowError) {
            finishWithError(e)
        }

        // Registered on every creation with this activity as owner, so results still arrive after
        // recreation. A cancel goes back one screen. Otherwise the crop screen is popped and the
        // returned page, which must be in the bundle, moves on to post-processing.
        supportFragmentManager.setFragmentResultListener(CROP_REQUEST_KEY, this) { _, data ->
            if (data.getBoolean("RESULT_CANCELED")) {
                closeCurrentFragment()
            } else {
                supportFragmentManager.popBackStack()
                displayPostProcessingFragment(BundleCompat.getParcelable(data, "RESULT_PAGE", Page::class.java)!!)
            }
        }

        // Only on a fresh start: after recreation the fragment manager restores the screens, so
        // showing the first one again would stack a second copy.
        if (savedInstanceState == null) {
            when (configuration.source) {
                // Kept off the back stack, so the camera is the base screen under every later one.
                ScanFlowConfiguration.Source.CAMERA -> displayFragment(CameraFragment(), addToBackStack = false)
                ScanFlowConfiguration.Source.PHOTO_LIBRARY -> pickImagesFromLibrary()
            }
        }
    }

    internal fun pickImagesFromLibrary() {
        pickImages.launch("image/*")
    }

    internal fun importPages(uris: List<Uri>) {
        pendingImports.addAll(uris)
        importNextPage()
    }

    private fun importNextPage() {
        // Returns when the queue is empty. Pages are imported one at a time; the next one starts
        // only from onPageKept, after the previous page was kept.
        val uri = pendingImports.removeFirstOrNull() ?: return
        lifecycleScope.launch(exceptionHandler) {
            validateCrop(viewModel.importPageFromUri(uri))
        }
    }

    /**
     * Shows crop validation when the configuration asks for it for this page's detection, then
     * post-processing.
     */
    internal suspend fun validateCrop(page: Page) {
        // detectedPage carries the detected quadrangle; whether the crop screen appears depends
        // only on the detection result.
        val (detectedPage, detectionResult) = viewModel.prepareCropValidation(page)
        if (configuration.showCropValidation.shouldDisplayFor(detectionResult)) {
            displayBorderDetectionFragment(detectedPage, CROP_REQUEST_KEY)
        } else {
            displayPostProcessingFragment(detectedPage)
        }
    }

    /**
     * Called once a processed page was kept: the next imported page, the camera for another
     * page, or the final review.
     */
    internal fun onPageKept() {
        // Pops the post-processing screen first. With imports left, the next one starts. If the
        // camera may take another page, the pop leaves the camera showing. Otherwise the final
        // review is pushed.
        supportFragmentManager.popBackStack()
        when {
            pendingImports.isNotEmpty() -> importNextPage()
            viewModel.canAddPageFromCamera() -> Unit
            else -> displayFinalReviewFragment()
        }
    }

    private fun displayFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .apply { if (addToBackStack) addToBackStack(null) }
            .commit()
    }

    /**
     * Goes back to the previous screen; with none left, the flow is cancelled. The camera stays
     * under every screen, while an import has nothing under its first screen.
     */
    internal fun closeCurrentFragment() {
        val count = supportFragmentManager.backStackEntryCount
        // Example: a camera flow with one entry pops back to the camera. An import with one entry
        // is on its first screen, so the flow ends as a cancellation, as it does with zero
        // entries.
        if (count > 1 || (count == 1 && configuration.source == ScanFlowConfiguration.Source.CAMERA)) {
            supportFragmentManager.popBackStack()
        } else {
            finishWithError(ScanFlowError.cancellation())
        }
    }

    internal fun displayBorderDetectionFragment(page: Page, requestKey: String) {
        displayFragment(BorderDetectionFragment.newInstance(page, requestKey))
    }

    internal fun displayPostProcessingFragment(page: Page) {
        displayFragment(PostProcessingFragment.newInstance(page))
    }

    internal fun displayFinalReviewFragment() {
        displayFragment(FinalReviewFragment.newInstance())
    }

    internal fun displayReviewFragment(index: Int) {
        displayFragment(ReviewFragment.newInstance(index))
    }

    internal fun displayEditPagesFragment() {
        displayFragment(EditPagesFragment.newInstance())
    }

    /**
     * Prepares the result (processing, text recognition, PDF) with its progress shown, then
     * finishes with it.
     */
    internal fun validateFinalReviewScreen() {
        // Both views must exist in scan_activity, or requireViewById throws.
        val progressBar = requireViewById<View>(R.id.progress_bar)
        val progressText = requireViewById<TextView>(R.id.title_text)
        lifecycleScope.launch(exceptionHandler) {
            val setLoading = { loading: Boolean ->
                listOf(progressBar, progressText).forEach { it.visibility = if (loading) View.VISIBLE else View.GONE }
            }
            val result = launchWithLoaderGate(setLoading = setLoading) {
                // runOnUiThread keeps the TextView update on the main thread, whichever thread
                // reports the progress.
                viewModel.prepareResult { progress -> runOnUiThread { progressText.text = getString(progress.messageResId) } }
            }
            finishWithResult(FlowOutput.Success(result))
        }
    }

    internal fun finishWithResult(result: FlowOutput<ScanFlowResult>) {
        val resultIntent = Intent().apply {
            // The FlowOutput goes in as a Serializable extra, so the result and everything it
            // holds must be Serializable.
            putExtra(RESULT_KEY, result)
        }
        // RESULT_OK even for errors; the FlowOutput itself tells success from failure.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    internal fun finishWithError(error: Throwable) {
        // Every failure path ends here, with the throwable wrapped and returned as
        // FlowOutput.Error.
        finishWithResult(FlowOutput.Error(ScanFlowError.byWrapping(error)))
    }

    class Contract : ActivityResultContract<ScanFlowConfiguration, FlowOutput<ScanFlowResult>>() {
        override fun createIntent(context: Context, input: ScanFlowConfiguration): Intent {
            // Writes a flag to app-private shared preferences each time an intent is built, before
            // the activity starts.
            context.getSharedPreferences("com.zalmerex.prefs", Context.MODE_PRIVATE)
                .edit {
                    putString("integration_mode", "simple")
                }

            return Intent(context, ScanActivity::class.java).apply {
                // The cast selects the Parcelable overload of putExtra, matching
                // getParcelableExtra in the activity.
                putExtra(CONFIGURATION_KEY, input as Parcelable)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): FlowOutput<ScanFlowResult> {
            // Any failure while reading the result, such as a failed cast, becomes an error output
            // instead of an exception thrown to the caller.
            return runCatching {
                // Any result other than RESULT_OK, such as a system back press, is a cancellation.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Only the FlowOutput class is checked at runtime, not its type argument.
                    @Suppress("UNCHECKED_CAST")
                    IntentCompat.getSerializableExtra(
                        intent, RESULT_KEY, FlowOutput::class.java
                    ) as FlowOutput<ScanFlowResult>
                } else {
                    FlowOutput.Error(ScanFlowError.cancellation())
                }
            }.getOrElse {
                FlowOutput.Error(ScanFlowError.byWrapping(it))
            }
        }
    }
}
