package com.zalmerex.pdf

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode
import com.tom_roush.pdfbox.util.Matrix
import com.zalmerex.core.HocrWord
import com.zalmerex.core.TextLayout
import java.io.File
import java.io.IOException

/**
 * Writes a multi-page PDF of JPEG page images with pdfbox-android; a page with a text layout gets
 * its words as an invisible text layer over the image, so the PDF can be searched and copied from.
 */
class DocumentGenerator(context: Context) {

    class Exception(message: String, cause: Throwable) : kotlin.Exception(message, cause)

    /**
     * A page of the document: its JPEG image and, when OCR ran, its text layout.
     */
    data class Page(val image: File, val textLayout: TextLayout?)

    init {
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    @Throws(Exception::class)
    fun generate(pages: List<Page>, output: File) {
        try {
            PDDocument().use { document ->
                pages.forEach { addPage(document, it) }
                document.save(output)
            }
        } catch (e: IOException) {
            throw Exception("Cannot write the PDF ${output.absolutePath}: ${e.message}", e)
        }
    }

    /**
     * Pages are A4-wide and as tall as the image's aspect ratio asks.
     */
    private fun addPage(document: PDDocument, page: Page) {
        val image = page.image.inputStream().use { JPEGFactory.createFromStream(document, it) }
        val height = image.height * PAGE_WIDTH / image.width
        val pdPage = PDPage(PDRectangle(PAGE_WIDTH, height))
        document.addPage(pdPage)
        PDPageContentStream(document, pdPage).use { stream ->
            stream.drawImage(image, 0f, 0f, PAGE_WIDTH, height)
            page.textLayout?.let { addTextLayer(stream, it, height) }
        }
    }

    /**
     * Each word is drawn invisibly over its box: font size from the box height, stretched to the
     * box width. Words the font cannot encode are left out.
     */
    private fun addTextLayer(stream: PDPageContentStream, textLayout: TextLayout, height: Float) {
        val pageBox = HocrWord.pageBox(textLayout.hocr) ?: return
        val words = HocrWord.parse(textLayout.hocr) ?: return
        val scaleX = PAGE_WIDTH / (pageBox[2] - pageBox[0])
        val scaleY = height / (pageBox[3] - pageBox[1])
        val font = PDType1Font.HELVETICA
        stream.beginText()
        stream.setRenderingMode(RenderingMode.NEITHER)
        for (word in words) {
            val (left, top, right, bottom) = word.box
            val fontSize = (bottom - top) * scaleY
            val textWidth = try {
                font.getStringWidth(word.text) / 1000f * fontSize
            } catch (e: IllegalArgumentException) {
                continue
            }
            if (textWidth <= 0f) continue
            stream.setFont(font, fontSize)
            stream.setHorizontalScaling((right - left) * scaleX / textWidth * 100f)
            stream.setTextMatrix(Matrix.getTranslateInstance(left * scaleX, height - bottom * scaleY))
            stream.showText(word.text)
        }
        stream.endText()
    }

    private companion object {
        private const val PAGE_WIDTH = 595f
    }
}
