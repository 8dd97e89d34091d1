package com.zalmerex.core

/**
 * A converter for TextLayout objects to string.
 */
class TextLayoutToTextConverter() {
    /**
     * Sealed, so callers can match InternalError and InvalidHocrError exhaustively in a when.
     */
    sealed class Exception: java.lang.Exception()

    /**
     * Internal error.
     */
    class InternalError : Exception()

    /**
     * The provided HOCR string is invalid.
     */
    class InvalidHocrError : Exception()

    /**
     * The result of a text layout conversion.
     */
    data class Result(
        /**
         * Text value of the text layout.
         */
        val text: String,

        /**
         * Average word confidence of the text layout.
         */
        val averageWordConfidence: Int,

        /**
         * Word count of the text layout.
         */
        val wordCount: Int
    )

    /**
     * Each instance holds its own native converter.
     */
    private val converter = JNITextLayoutToTextConverter.create(ZalmeRex.logger)

    private fun fromJNI(result: JNITextLayoutToTextConverterResult): Result {
        return Result(result.text, result.averageWordConfidence, result.wordCount)
    }

    /**
     * Converts a text layout to its text, average word confidence and word count.
     *
     * @throws InternalError When the conversion fails internally.
     * @throws InvalidHocrError When the HOCR of the text layout is invalid.
     */
    fun convert(textLayout: TextLayout): Result {
        val result = this.converter.convert(textLayout.toJNI())

        return when (result.status) {
            JNITextLayoutToTextConverterStatus.SUCCESS -> this.fromJNI(result)
            JNITextLayoutToTextConverterStatus.INTERNALERROR -> throw InternalError()
            JNITextLayoutToTextConverterStatus.INVALIDHOCRERROR -> throw InvalidHocrError()
            // The JNI status can be null. It is reported as an internal error so that no partial
            // result is returned.
            null -> throw InternalError()
        }
    }
}
