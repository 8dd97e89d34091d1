package com.zalmerex.core

/**
 * Stand-in for the absent native engine: the hOCR handed to the native converter.
 */
class JNITextLayout(val hocr: String)

/**
 * Stand-in for the absent native engine: what a conversion gives.
 */
class JNITextLayoutToTextConverterResult(
    val text: String,
    val averageWordConfidence: Int,
    val wordCount: Int,
    val status: JNITextLayoutToTextConverterStatus?,
)

/**
 * Stand-in for the absent native engine: how a conversion ended.
 */
enum class JNITextLayoutToTextConverterStatus { SUCCESS, INTERNALERROR, INVALIDHOCRERROR }

/**
 * Stand-in for the absent native engine: reads the words of hOCR (as tesseract writes it) and
 * gives their text in reading order, line by line, with the average word confidence and the word
 * count.
 */
class JNITextLayoutToTextConverter private constructor(private val logger: JNILogger) {

    fun convert(textLayout: JNITextLayout): JNITextLayoutToTextConverterResult = try {
        val words = HocrWord.parse(textLayout.hocr)
        if (words == null) {
            logger.log("Text layout is not hOCR", Logger.Severity.Warn)
            JNITextLayoutToTextConverterResult("", 0, 0, JNITextLayoutToTextConverterStatus.INVALIDHOCRERROR)
        } else {
            val text = words.groupBy { it.line }.values.joinToString("\n") { line -> line.joinToString(" ") { it.text } }
            val confidence = if (words.isEmpty()) 0 else words.sumOf { it.confidence } / words.size
            JNITextLayoutToTextConverterResult(text, confidence, words.size, JNITextLayoutToTextConverterStatus.SUCCESS)
        }
    } catch (e: Exception) {
        logger.log("Text layout conversion failed: ${e.message}", Logger.Severity.Error)
        JNITextLayoutToTextConverterResult("", 0, 0, JNITextLayoutToTextConverterStatus.INTERNALERROR)
    }

    companion object {
        @JvmStatic
        fun create(logger: JNILogger): JNITextLayoutToTextConverter = JNITextLayoutToTextConverter(logger)
    }
}

/**
 * A word of hOCR: its text, box (left, top, right, bottom) in the pixels of its page's box,
 * confidence (0-100) and the index of its line.
 */
internal class HocrWord(val text: String, val box: List<Int>, val confidence: Int, val line: Int) {

    companion object {
        private val PAGE = Regex("""class=['"]ocr_page['"][^>]*?bbox (\d+) (\d+) (\d+) (\d+)""")
        private val LINE_OR_WORD = Regex(
            """<span class=['"](ocr_line|ocr_header|ocr_caption|ocr_textfloat|ocrx_word)['"][^>]*?title=(['"])(.*?)\2[^>]*>(.*?)(?=<span class=['"]ocr|</span>)""",
            RegexOption.DOT_MATCHES_ALL,
        )
        private val BOX = Regex("""bbox (\d+) (\d+) (\d+) (\d+)""")
        private val CONFIDENCE = Regex("""x_wconf (\d+)""")
        private val TAG = Regex("<[^>]*>")

        /**
         * The box of the first page, or null when there is none.
         */
        fun pageBox(hocr: String): List<Int>? = PAGE.find(hocr)?.groupValues?.drop(1)?.map(String::toInt)

        /**
         * The words in document order, or null when [hocr] has no ocr_page.
         */
        fun parse(hocr: String): List<HocrWord>? {
            if (pageBox(hocr) == null) return null
            var line = -1
            return LINE_OR_WORD.findAll(hocr).mapNotNull { match ->
                val (kind, _, title, content) = match.destructured
                if (kind != "ocrx_word") {
                    line++
                    return@mapNotNull null
                }
                val text = unescape(TAG.replace(content, "")).trim()
                val box = BOX.find(title)?.groupValues?.drop(1)?.map(String::toInt)
                if (text.isEmpty() || box == null) null
                else HocrWord(text, box, CONFIDENCE.find(title)?.groupValues?.get(1)?.toInt() ?: 0, line)
            }.toList()
        }

        private fun unescape(text: String): String = text
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&")
    }
}
