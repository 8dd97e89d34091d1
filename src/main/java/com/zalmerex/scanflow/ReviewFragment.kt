package com.zalmerex.scanflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ReviewFragment : Fragment() {
    private val viewModel by activityViewModels<ScanFlowViewModel>()
    private val scanConfiguration by lazy { viewModel.scanConfiguration }
    /**
     * Requires the arguments set by newInstance; requireArguments throws if none were given.
     */
    private val initialPageIndex by lazy { requireArguments().getInt("initialPageIndex") }
    private val isProcessing = mutableStateOf(false)

    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        getScanActivity().finishWithError(exception)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener is scoped to the activity's lifecycle rather than this fragment's.
        parentFragmentManager.setFragmentResultListener(RECROP_REQUEST_KEY, requireActivity()) { _, data ->
            if (data.getBoolean("RESULT_CANCELED")) {
                // Handle result cancellation
                getScanActivity().closeCurrentFragment()
                return@setFragmentResultListener
            }

            // A result that is not cancelled must carry RESULT_PAGE, or this throws.
            val page = BundleCompat.getParcelable(data, "RESULT_PAGE", Page::class.java)!!

            viewModel.updatePage(page)

            getScanActivity().closeCurrentFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ScanFlowTheme(scanConfiguration) {
                    val pages = viewModel.pages.collectAsState().value

                    ReviewScreen(
                        pages = pages,
                        initialPageIndex = initialPageIndex,
                        availableFilters = scanConfiguration.availableFilters,
                        getFilteredSourceImage = { filter, page ->
                            viewModel.createFilterPreviewTransformation(page, filter)
                        },
                        postProcessingActions = scanConfiguration.postProcessingActions,
                        isProcessing = isProcessing.value,
                        applyFilter = ::applyFilter,
                        toggleDistortionCorrection = ::toggleDistortionCorrection,
                        recrop = ::recrop,
                        deletePage = ::deletePage,
                        onEditPages = { getScanActivity().displayEditPagesFragment() },
                        onClose = { getScanActivity().closeCurrentFragment() },
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection pauses below STARTED, so an empty list is acted on only while the
                // fragment is visible.
                viewModel.pages.collect { pages ->
                    // Close the fragment if pages are empty
                    // This is to handle the case when the delete button is pressed for the last remaining page
                    if (pages.isEmpty()) {
                        getScanActivity().closeCurrentFragment()
                    }
                }
            }
        }
    }

    /**
     * Throws if the host activity is not a ScanActivity.
     */
    private fun getScanActivity(): ScanActivity = activity as ScanActivity

    private fun deletePage(index: Int) {
        viewModel.deletePageAt(index)
    }

    private fun recrop(page: Page) {
        getScanActivity().displayBorderDetectionFragment(page, RECROP_REQUEST_KEY)
    }

    private fun applyFilter(page: Page, filter: ScanFlowConfiguration.Filter) {
        // Skipping an unchanged filter avoids reprocessing the page for no visible change.
        if (isProcessing.value || page.filter == filter) {
            return
        }

        val updatedPage = page.copy(filter = filter)
        processPageUpdate(updatedPage)
    }

    private fun toggleDistortionCorrection(page: Page) {
        if (isProcessing.value) {
            return
        }

        val curvatureCorrectionMode = page.curvatureCorrectionMode
        val entries = ScanFlowConfiguration.CurvatureCorrectionMode.entries

        // Steps to the next correction mode and wraps from the last to the first. With three
        // entries, ordinal 2 gives (2 + 1) % 3 = 0.
        val newCorrectionMode = entries[(curvatureCorrectionMode.ordinal + 1) % entries.size]
        val updatedPage = page.copy(curvatureCorrectionMode = newCorrectionMode)
        processPageUpdate(updatedPage)
    }

    /**
     * Launched in the fragment's scope rather than the view's, so the update still completes if
     * the view is destroyed meanwhile. Any exception goes to exceptionHandler, which finishes the
     * activity with that error.
     */
    private fun processPageUpdate(page: Page) = lifecycleScope.launch(exceptionHandler) {
        // While true, applyFilter and toggleDistortionCorrection return early, so only one page
        // update runs at a time.
        isProcessing.value = true
        val updatedPage = viewModel.processPage(page)
        viewModel.updatePage(updatedPage)
        isProcessing.value = false
    }

    companion object {
        const val RECROP_REQUEST_KEY = "REVIEW_RECROP_REQUEST"

        fun newInstance(initialPageIndex: Int): ReviewFragment {
            return ReviewFragment().apply {
                arguments = bundleOf("initialPageIndex" to initialPageIndex)
            }
        }
    }
}
