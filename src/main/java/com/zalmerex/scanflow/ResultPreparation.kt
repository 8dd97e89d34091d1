package com.zalmerex.scanflow

import android.content.Context
import androidx.annotation.StringRes
import com.zalmerex.R
import com.zalmerex.pdf.DocumentGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns the scanned pages into the flow's result: their images in the output folder, their text
 * when OCR is configured, and the PDF of them.
 */
class ResultPreparation(
    private val context: Context,
    private val ocrBackgroundProcessor: OcrBackgroundProcessor?,
    private val fileStore: FileStore,
    scanConfiguration: ScanFlowConfiguration,
) {
    /**
     * The steps of the preparation, in the order they are reported.
     */
    enum class Progress(@StringRes val messageResId: Int) {
        PROCESSING(R.string.gssdk_progress_processing),
        RECOGNIZING_TEXT(R.string.gssdk_progress_recognizing_text),
        GENERATING_DOCUMENT(R.string.gssdk_progress_generating_document),
    }

    suspend fun prepareResult(pages: List<Page>, onProgress: (Progress) -> Unit): ScanFlowResult {
        onProgress(Progress.PROCESSING)
        // Enhanced images live in the temporary folder; the result's copies go to the output folder.
        val enhancedImages = withContext(Dispatchers.IO) {
            pages.map { page ->
                (page.enhancedImage ?: page.originalImage).copyTo(fileStore.generateOutputFile("jpeg"))
            }
        }

        val ocrResults = ocrBackgroundProcessor?.let { ocr ->
            onProgress(Progress.RECOGNIZING_TEXT)
            pages.map { ocr.awaitResult(it) }
        }

        onProgress(Progress.GENERATING_DOCUMENT)
        val document = fileStore.generateOutputFile("pdf")
        withContext(Dispatchers.IO) {
            DocumentGenerator(context).generate(
                enhancedImages.mapIndexed { index, image -> DocumentGenerator.Page(image, ocrResults?.get(index)?.textLayout) },
                document,
            )
        }

        val scans = pages.mapIndexed { index, page ->
            ScanFlowResult.Scan(page.originalImage, enhancedImages[index], ocrResults?.get(index)?.text, ocrResults?.get(index)?.textLayout)
        }
        return ScanFlowResult(scans, document)
    }
}
