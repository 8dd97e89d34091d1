/*
 * Checks the pure page-ordering helpers on string ids, with no Android runtime.
 */
package com.zalmerex.scanflow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PageOrderTest {
    @Test
    fun mergePageOrderKeepsSavedOrderDropsRemovedAndAppendsNewPages() {
        // The saved order c, a, x is merged with the current a, b, c: x is gone, and b is new so
        // it goes last.
        assertEquals(listOf("c", "a", "b"), mergePageOrder(listOf("c", "a", "x"), listOf("a", "b", "c")))
    }

    @Test
    fun movePageShiftsThePagesBetweenAndIgnoresInvalidMoves() {
        val ids = listOf("a", "b", "c")
        assertEquals(listOf("b", "c", "a"), ids.movePage(0, 2))
        assertEquals(listOf("c", "a", "b"), movePage(ids, 2, 0))
        // A move to the same place or out of range returns the very same list, not a copy.
        assertSame(ids, ids.movePage(1, 1))
        assertSame(ids, ids.movePage(0, 3))
        assertSame(ids, ids.movePage(-1, 0))
    }
}
