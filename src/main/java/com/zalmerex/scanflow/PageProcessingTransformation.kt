/*
 * Applies a page's processing with a given filter to a bitmap, returning the input bitmap
 * unchanged and logging the stack trace when processing or licensing fails. Equality, hashing and
 * the cache key all derive from the page quadrangle, curvature correction mode and filter, so
 * transformations whose pages match on these count as equal.
 */
package com.zalmerex.scanflow

import android.graphics.Bitmap
import com.zalmerex.core.ZalmeRex
import com.zalmerex.core.LicenseException
import com.zalmerex.core.ProcessingException
import com.zalmerex.scanflow.ScanFlowConfiguration.Filter
import java.util.Objects

/**
 * Bitmap transformation that applies the underlying scanning pipeline on a bitmap.
 */
internal class PageProcessingTransformation(
    private val pageProcessor: PageProcessor,
    private val page: Page,
    private val filter: Filter
) : BitmapTransformation {
    override suspend fun transform(input: Bitmap): Bitmap {
        return try{
            pageProcessor.processImageWithFilter(page, filter, input)
        } catch(ex: ProcessingException) {
            ZalmeRex.logger.error(ex.stackTraceToString())
            input
        } catch(ex: LicenseException) {
            ZalmeRex.logger.error(ex.stackTraceToString())
            input
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as PageProcessingTransformation

        // Quadrangles are compared by their string form, the same text used in the cache key.
        if ("${page.quadrangle}" != "${other.page.quadrangle}") return false
        if (page.curvatureCorrectionMode != other.page.curvatureCorrectionMode) return false
        if (filter != other.filter) return false
        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(ID, page.quadrangle, page.curvatureCorrectionMode, filter)
    }

    override val cacheKey: String get() {
        // A change to any of the four parts yields a different key.
        return listOf(ID, "${page.quadrangle}", page.curvatureCorrectionMode.name, filter.name)
            .joinToString(
                separator = "-"
            )
    }

    private companion object {
        private const val ID = "PageProcessingTransformation"
    }
}
