package com.zalmerex.scanflow

import java.io.Serializable

/**
 * What a scan flow activity gives back: its result, or the error that ended it.
 */
sealed class FlowOutput<out T> : Serializable {
    data class Success<out T>(val result: T) : FlowOutput<T>()

    data class Error(val error: ScanFlowError) : FlowOutput<Nothing>()
}
