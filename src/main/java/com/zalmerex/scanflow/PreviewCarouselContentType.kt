package com.zalmerex.scanflow

/**
 * Every index maps to null, but an out-of-range index still throws.
 */
internal class PreviewCarouselContentType(private val items: List<Page>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is only looked up
        items[index]
        return null
    }
}
