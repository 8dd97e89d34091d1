/*
 * Checks under Robolectric that generated resource ids resolve to the expected entries in the
 * built resource table. It covers a string's entry name and formatted value, an animation's type
 * name and that it loads, an attribute from the viewpager library's R class, and an id that is
 * looked up by name in another package.
 */
package com.zalmerex

import android.view.animation.AnimationUtils
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first commit's R.java ids name the same resources in the table that aapt builds. */
@RunWith(RobolectricTestRunner::class)
class ResourceTableTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun firstCommitIdsResolveToTheirResources() {
        assertEquals("gssdk_action_back", context.resources.getResourceEntryName(R.string.gssdk_action_back))
        // This passes only if the string holds two integer placeholders that are filled in order,
        // so 2 and 3 give "Page 2 of 3".
        assertEquals("Page 2 of 3", context.getString(R.string.gssdk_page_count, 2, 3))
        assertEquals("anim", context.resources.getResourceTypeName(R.anim.shutter_fade_in))
        assertNotNull(AnimationUtils.loadAnimation(context, R.anim.shutter_fade_in))
        assertEquals("alpha", context.resources.getResourceEntryName(androidx.viewpager.R.attr.alpha))
        // getIdentifier searches the table by name, type and package at run time, so equality
        // shows that the compiled constant matches the table.
        assertEquals(com.pellaro.R.string.app_name, context.resources.getIdentifier("app_name", "string", "com.pellaro"))
    }
}
