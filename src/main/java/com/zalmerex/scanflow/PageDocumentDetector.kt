package com.zalmerex.scanflow

import com.zalmerex.core.DocumentDetector
import com.zalmerex.core.FileInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper class to detect a document in a page.
 *
 * Wrapper around Genius Scan SDK
 * [document detection API][com.zalmerex.core.DocumentDetector].
 */
class PageDocumentDetector(private val documentDetector: DocumentDetector) {
    /**
     * Release document detection resources.
     *
     * Needs to be called when the object is no longer needed. Removing reference to this object will not
     * release its underlying resources.
     */
    fun close() {
        documentDetector.close()
    }

    /**
     * Detect the document in a page.
     *
     * @param page Page object, with an original image set
     * @return A [PageDocumentDetectionResult] holding a copy of the page, with [Page.quadrangle] set with
     * the quadrangle resulting from document detection, and the detection result.
     */
    suspend fun detectDocument(page: Page): PageDocumentDetectionResult {
        // Detection reads the image file, so it runs on the IO dispatcher rather than the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            val detectDocumentResult =
                documentDetector.detectDocument(FileInput(page.originalImage))
            // return a copy of the page with the detected quadrangle set
            val resultPage = page.copy(quadrangle = detectDocumentResult.quadrangle)
            // The result page is a copy with the detected quadrangle, so the page passed in keeps
            // its previous quadrangle.
            return@withContext PageDocumentDetectionResult(resultPage, detectDocumentResult)
        }
    }
}
