/*
 * Draws one thumbnail of the preview carousel as a lazy-list item. It takes the page at the given
 * index from items and shows its enhanced image, or else its original, cropped into a clipped
 * 40×50 dp box with a hairline border. A tap reports that index through onPageClick. The
 * accessibility text counts against pages, not items.
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalmerex.R

internal class PreviewCarouselItem(
    private val items: List<Page>,
    private val pages: List<Page>,
    private val onPageClick: (index: Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val page = items[index]
        val image = page.enhancedImage ?: page.originalImage
        val contentScale = ContentScale.Crop
        // Position is one-based: index 0 with three pages formats the string with 1 and 3.
        val contentDescription = stringResource(R.string.gssdk_page_count, index + 1, pages.size)
        val shape = MaterialTheme.shapes.extraSmall
        val modifier = Modifier
            .size(40.dp, 50.dp)
            .testTag("camera_preview_$index")
            .clip(shape)
            .border(Dp.Hairline, colorResource(R.color.camera_carousel_preview_border), shape)
        // Keyed on callback and index, so the click lambda is reused across recompositions and
        // rebuilt when either changes.
        val onClick = remember(onPageClick, index) { { onPageClick(index) } }
        BitmapImage(image, contentDescription, modifier.clickable(onClick = onClick), contentScale)
    }
}
