package com.zalmerex.core

/**
 * A document detection engine that uses the legacy native detector.
 */
class LegacyDocumentDetector(nativeHandle: Long = createLegacyDetector()) : DocumentDetector(nativeHandle) {

    /**
     * Releases the native detector behind this handle, including a handle the caller passed in.
     */
    override
    fun closeImpl(handle: Long) {
        deleteLegacyDetector(handle)
    }

    companion object {
        @JvmStatic
        private external fun createLegacyDetector(): Long

        @JvmStatic
        private external fun deleteLegacyDetector(handle: Long)
    }
}
