/*
 * Draws a horizontal strip of filter previews for one scanned page, each showing the page's
 * original image with that filter's transformation applied and the filter's label beneath it, plus
 * a button that closes the strip. The caller owns the selection: a tap only reports the filter
 * through onFilterSelected, and the highlighted label and scroll target both follow page.filter
 * when the caller passes a new page. The caller's provider supplies the transformation for each
 * preview and may return null.
 */
package com.zalmerex.scanflow

import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalmerex.R
import com.zalmerex.Size
import com.zalmerex.ui.compose.ScrollToItemIfNotFullyVisibleEffect

/**
 * Returns the input bitmap unchanged.
 */
val noopTransformation = object : BitmapTransformation {
    override val cacheKey: String = ""
    override suspend fun transform(input: Bitmap): Bitmap = input
}

@Composable
fun FilterToolbar(
    page: Page,
    filters: List<ScanFlowConfiguration.Filter>,
    modifier: Modifier = Modifier,
    filterPreviewTransformationProvider: (filter: ScanFlowConfiguration.Filter, page: Page) -> BitmapTransformation?,
    onFilterSelected: (ScanFlowConfiguration.Filter) -> Unit,
    hideFilterToolbar: () -> Unit
) {
    // This list state is shared by the scroll effect and the LazyRow, so the effect can move the
    // row that is drawn.
    val lazyListState = rememberLazyListState()
    // Keeps the selected filter in view; for filters [A, B, C] with page.filter C the index is 2,
    // and a filter absent from the list gives indexOf -1, which takeIf turns into null.
    ScrollToItemIfNotFullyVisibleEffect(
        state = lazyListState,
        index = filters.indexOf(page.filter).takeIf { it >= 0 },
        layoutId = page.id
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .testTag("filter_toolbar"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // systemGestureExclusion keeps system edge gestures from taking over horizontal swipes
        // inside the row's bounds.
        LazyRow(
            modifier = Modifier.systemGestureExclusion(),
            state = lazyListState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each preview's click reports its own filter; nothing here changes page.filter, so
            // the highlight moves only when the caller supplies an updated page.
            items(filters) { filter ->
                FilterPreview(
                    page = page,
                    filter = filter,
                    filterPreviewTransformationProvider = filterPreviewTransformationProvider,
                    modifier = Modifier.clickable { onFilterSelected(filter) }
                )
            }
        }
        // Closing is left entirely to the caller through hideFilterToolbar.
        IconButton(
            onClick = hideFilterToolbar,
            modifier = Modifier.testTag("validate_filter_button")
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_check_white_24dp),
                contentDescription = stringResource(R.string.gssdk_action_done)
            )
        }
    }
}

@Composable
private fun FilterPreview(
    page: Page,
    filter: ScanFlowConfiguration.Filter,
    filterPreviewTransformationProvider: (ScanFlowConfiguration.Filter, Page) -> BitmapTransformation?,
    modifier: Modifier = Modifier
) {
    // This one dimension sets both the column width and the square thumbnail size, so the label
    // box below matches the thumbnail width.
    val filterPreviewSizeDp = dimensionResource(R.dimen.filter_preview_size)
    Column(
        modifier = modifier.width(filterPreviewSizeDp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Pixel size requested for decoding is ten times the dp size converted at the current
        // density; for example 64 dp at density 2.0 gives 1280 px.
        val filterPreviewSizePx = with(LocalDensity.current) { (filterPreviewSizeDp * 10).toPx().toInt() }
        // Keyed on filter and page, so the provider runs again only when either changes, not on
        // every recomposition.
        val transformation = remember(filter, page) { filterPreviewTransformationProvider(filter, page) }
        val labelText = stringResource(filter.labelResId)
        // The image is cropped to fill the square, then clipped and given a hairline border with
        // the same extraSmall shape so the border follows the rounded corners.
        BitmapImage(
            imageFile = page.originalImage,
            null,
            modifier = Modifier
                .size(filterPreviewSizeDp)
                .clip(MaterialTheme.shapes.extraSmall)
                .border(width = Dp.Hairline, color = colorResource(R.color.filter_preview_border), shape = MaterialTheme.shapes.extraSmall),
            scale = ContentScale.Crop,
            size = Size(filterPreviewSizePx, filterPreviewSizePx),
            transformation = transformation
        )
        Spacer(modifier = Modifier.height(8.dp))
        val textStyle = MaterialTheme.typography.bodySmall
        // Use a reserved space of at most 2 lines so that filter previews are aligned even with 2 line filter names
        val textReservedSpace = with(LocalDensity.current) { (textStyle.lineHeight.toDp() * 2) }
        Box(
            modifier = Modifier
                .requiredHeight(textReservedSpace)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = labelText,
                color = if (page.filter == filter) MaterialTheme.colorScheme.primary else colorResource(R.color.filter_preview_unselected_text),
                style = textStyle,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * Preview entry under AdaptivePreviews that wraps its content in ProvidePreviewBitmapHandler.
 */
@AdaptivePreviews
@Composable
private fun FilterToolbarPreview() {
    ProvidePreviewBitmapHandler {
    }
}
