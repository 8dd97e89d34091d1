package com.zalmerex.scanflow

import com.zalmerex.core.TextLayout
import java.io.File
import java.io.Serializable

/**
 * The pages of a finished document scan, in order, and the PDF made of them.
 */
data class ScanFlowResult(val scans: List<Scan>, val multiPageDocument: File) : Serializable {

    /**
     * One page: its original and enhanced images, with its text and text layout when OCR ran.
     */
    data class Scan(
        val originalImage: File,
        val enhancedImage: File,
        val ocrText: String?,
        val ocrTextLayout: TextLayout?,
    ) : Serializable
}
