/*
 * Turns a list index into a lazy-list key via key(index, page).
 */
package com.zalmerex.scanflow

internal class PreviewCarouselKey(private val key: (Int, Page) -> Any, private val items: List<Page>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
