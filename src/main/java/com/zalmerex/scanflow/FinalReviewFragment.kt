package com.zalmerex.scanflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class FinalReviewFragment : Fragment() {
    enum class FinalReviewMode {
        Pager,
        GridView
    }

    private val viewModel: ScanFlowViewModel by activityViewModels()

    private val scanConfiguration by lazy { viewModel.scanConfiguration }

    private val scanActivity: ScanActivity
        get() = activity as ScanActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Disposes the composition with the view, so it is rebuilt each time the fragment view is
        // recreated from the back stack.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            ScanFlowTheme(configuration = scanConfiguration) {
                // leaveScan goes through the dispatcher, so it reaches the callback registered in
                // onViewCreated and runs goBack.
                FinalReviewScreen(
                    pages = viewModel.pages.collectAsState().value,
                    openSinglePageReview = remember(this@FinalReviewFragment) {
                        { index: Int -> scanActivity.displayReviewFragment(index) }
                    },
                    validateScan = scanActivity.let { activity ->
                        remember(activity) { activity::validateFinalReviewScreen }
                    },
                    leaveScan = requireActivity().onBackPressedDispatcher.let { dispatcher ->
                        remember(dispatcher) { dispatcher::onBackPressed }
                    }
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            goBack()
        }
        // Closes the screen when no pages remain.
        viewLifecycleOwner.lifecycleScope.launch {
            if (viewModel.pages.value.isEmpty()) {
                scanActivity.closeCurrentFragment()
            }
        }
    }

    /**
     * Assumes at least one page: last() throws on an empty list. When the camera cannot add
     * another page, the last page is dropped before leaving.
     */
    private fun goBack() {
        if (!viewModel.canAddPageFromCamera()) {
            viewModel.deletePages(setOf(viewModel.pages.value.last().id))
        }
        scanActivity.closeCurrentFragment()
    }

    sealed interface FinalReviewAction {
        data object GoBack : FinalReviewAction
        data class ChangeMode(val reviewMode: FinalReviewFragment.FinalReviewMode) :
            FinalReviewAction
    }

    companion object {
        fun newInstance(): FinalReviewFragment = FinalReviewFragment()
    }
}
