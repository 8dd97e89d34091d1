package com.zalmerex.scanflow

import java.io.Serializable

/**
 * Text recognition of the scanned pages, in the given languages (codes listed in R.raw.ocr_languages).
 * It travels inside ScanFlowConfiguration, which parcels itself as one Serializable value.
 */
data class OcrConfiguration(val languages: List<String>) : Serializable
