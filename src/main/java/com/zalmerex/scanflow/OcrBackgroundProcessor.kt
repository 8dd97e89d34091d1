package com.zalmerex.scanflow

import android.content.Context
import com.zalmerex.core.ProcessingException
import com.zalmerex.core.TextLayout
import com.zalmerex.core.TextLayoutToTextConverter
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/**
 * Recognises the text of each page in the background as soon as it is added, so the result is
 * ready or nearly so when the scan ends.
 *
 * Stand-in for the absent OCR engine: runs Debian's `tesseract` on the page image, which writes hOCR.
 */
class OcrBackgroundProcessor(
    context: Context,
    private val ocrConfiguration: OcrConfiguration,
    private val scope: CoroutineScope,
) {
    data class Result(val text: String, val textLayout: TextLayout)

    private val workFolder = File(context.cacheDir, "ocr")
    private val results = ConcurrentHashMap<String, Deferred<Result>>()

    /**
     * Starts recognition of the page's enhanced image (its original until it is processed).
     */
    fun addPage(page: Page) {
        results[page.id] = start(page)
    }

    fun removePage(page: Page) {
        results.remove(page.id)?.cancel()
    }

    /**
     * Waits for the page's text, starting its recognition if it was never added.
     */
    suspend fun awaitResult(page: Page): Result = results.getOrPut(page.id) { start(page) }.await()

    private fun start(page: Page): Deferred<Result> = scope.async(Dispatchers.IO) {
        runInterruptible { recognize(page.enhancedImage ?: page.originalImage) }
    }

    private fun recognize(image: File): Result {
        workFolder.mkdirs()
        val outputBase = File(workFolder, UUID.randomUUID().toString())
        val process = ProcessBuilder(
            TESSERACT, image.absolutePath, outputBase.absolutePath, "-l", ocrConfiguration.languages.joinToString("+"), "hocr"
        ).redirectErrorStream(true).start()
        val hocrFile = File("${outputBase.absolutePath}.hocr")
        try {
            val log = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw ProcessingException("Text recognition failed: $log")
            val textLayout = TextLayout(hocrFile.readText())
            return Result(TextLayoutToTextConverter().convert(textLayout).text, textLayout)
        } finally {
            process.destroy()
            hocrFile.delete()
        }
    }

    private companion object {
        private const val TESSERACT = "tesseract"
    }
}
