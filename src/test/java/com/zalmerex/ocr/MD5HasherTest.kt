/*
 * Checks that MD5Hasher.md5 returns a file's digest as lowercase hex, for a pangram and for the
 * empty file that TemporaryFolder.newFile creates.
 */
package com.zalmerex.ocr

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MD5HasherTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun hashesAFileAsLowercaseHex() {
        val file = folder.newFile("page.txt").apply { writeText("The quick brown fox jumps over the lazy dog") }
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Hasher().md5(file))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Hasher().md5(folder.newFile("empty")))
    }
}
