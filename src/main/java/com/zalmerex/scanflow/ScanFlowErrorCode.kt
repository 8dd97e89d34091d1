package com.zalmerex.scanflow

/** Stable ScanFlow error code. */
enum class ScanFlowErrorCode(val stringCode: String) {
    /** User-canceled flow. */
    CANCELLATION(stringCode = "cancellation_error"),

    /** Configuration, document, or file-access validation failed. */
    CONFIGURATION(stringCode = "configuration_error"),

    /** Genius Scan SDK license validation failed. */
    LICENSING(stringCode = "licensing_error"),

    /** Capture was denied, failed, or unsupported. */
    CAPTURE(stringCode = "capture_error"),

    /** Output generation ran out of available storage space. */
    STORAGE_SPACE(stringCode = "storage_space_error"),

    /** An internal error not related to configuration, capture, licensing, cancellation, or storage space. */
    INTERNAL(stringCode = "internal_error")
}
