/*
 * Holds a scan session's state for the screen. The host calls initialize once with the
 * configuration, passes each frame's codes to onCodesDetected, and in batch mode calls
 * finishBatchScanning on Done. Results go out through StateFlows that the UI collects. Vibration
 * requests go through a SharedFlow that buffers one event.
 */
package com.zalmerex.barcodeflow

import androidx.lifecycle.ViewModel
import com.zalmerex.scanflow.ScanFlowError
import com.zalmerex.structureddata.Barcode
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of a barcode scanning session: one code ends it, or in batch mode the distinct codes are
 * gathered until [finishBatchScanning].
 */
class BarcodeScanViewModel : ViewModel() {

    sealed interface ScanState {
        data object Scanning : ScanState
        data class Success(val codes: List<Barcode>) : ScanState
        data class Error(val error: ScanFlowError) : ScanState
    }

    private val _scanState = MutableStateFlow<ScanState>(ScanState.Scanning)
    val scanState: StateFlow<ScanState> = _scanState.asStateFlow()

    private val _detectedCodes = MutableStateFlow<List<Barcode>>(emptyList())
    val detectedCodes: StateFlow<List<Barcode>> = _detectedCodes.asStateFlow()

    private val _shouldShowBatchBottomSheet = MutableStateFlow(false)
    val shouldShowBatchBottomSheet: StateFlow<Boolean> = _shouldShowBatchBottomSheet.asStateFlow()

    /** Emits true for each newly detected code. */
    private val _shouldVibrate = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val shouldVibrate: SharedFlow<Boolean> = _shouldVibrate

    var isBatchModeEnabled: Boolean = false
        private set

    fun initialize(configuration: BarcodeScanFlowConfiguration) {
        isBatchModeEnabled = configuration.isBatchModeEnabled
        // The batch sheet is there from the start, showing that no code was found yet.
        _shouldShowBatchBottomSheet.value = isBatchModeEnabled
    }

    fun onCodesDetected(codes: List<Barcode>) {
        // Once the state has left Scanning, later frames are ignored, so a single-code session
        // ends with exactly one Success.
        if (_scanState.value != ScanState.Scanning || codes.isEmpty()) return
        if (!isBatchModeEnabled) {
            // tryEmit never suspends; while the one-slot buffer is still full, the request is
            // dropped.
            _shouldVibrate.tryEmit(true)
            _scanState.value = ScanState.Success(listOf(codes.first()))
            return
        }
        // Removes repeats within the frame and codes already gathered; for example, frame [A, A,
        // B] with A already found adds only B.
        val newCodes = codes.distinct() - _detectedCodes.value.toSet()
        if (newCodes.isNotEmpty()) {
            _detectedCodes.value += newCodes
            _shouldVibrate.tryEmit(true)
        }
    }

    /**
     * Ends a batch session with the codes in the order they were found, even when there are none;
     * the current state is not checked.
     */
    fun finishBatchScanning() {
        _scanState.value = ScanState.Success(_detectedCodes.value)
    }
}
