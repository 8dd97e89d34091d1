package com.zalmerex.scanflow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalmerex.BitmapLoader
import com.zalmerex.core.ProcessingException
import com.zalmerex.core.ScanProcessor
import com.zalmerex.scanflow.ScanFlowConfiguration.CurvatureCorrectionMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the core's ScanProcessor on pages: crop from the page's quadrangle, curvature correction and
 * filter.
 */
class PageProcessor(
    private val fileStore: FileStore,
    private val scanProcessor: ScanProcessor,
    configuration: ScanFlowConfiguration,
) {

    /**
     * Processes the page's original image at full size and writes it to a new temporary file.
     *
     * @return A copy of the page with [Page.enhancedImage] set to that file
     */
    suspend fun processPage(page: Page): Page = withContext(Dispatchers.IO) {
        val bitmap = BitmapFactory.decodeFile(page.originalImage.absolutePath)
            ?: throw ProcessingException("Cannot decode ${page.originalImage}")
        val enhanced = process(page, page.filter, bitmap, 1f)
        val enhancedFile = fileStore.generateTemporaryFile(".jpg")
        ScanProcessor.writeJpeg(enhanced, enhancedFile)
        page.copy(enhancedImage = enhancedFile)
    }

    /**
     * Processes [bitmap], a possibly subsampled decode of the page's original image, with [filter]
     * instead of the page's own one (the filter previews).
     */
    suspend fun processImageWithFilter(page: Page, filter: ScanFlowConfiguration.Filter, bitmap: Bitmap): Bitmap =
        withContext(Dispatchers.Default) {
            val originalWidth = BitmapLoader().readBitmapSize(page.originalImage).width
            process(page, filter, bitmap, if (originalWidth > 0) bitmap.width.toFloat() / originalWidth else 1f)
        }

    private fun process(page: Page, filter: ScanFlowConfiguration.Filter, bitmap: Bitmap, scale: Float): Bitmap =
        scanProcessor.processImage(
            bitmap,
            page.quadrangle,
            scale,
            page.curvatureCorrectionMode == CurvatureCorrectionMode.ENABLED,
            filter,
        )

    /**
     * Releases processing resources; the stand-in engine holds none.
     */
    fun close() {}
}
