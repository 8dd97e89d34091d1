package com.zalmerex.scanflow

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalmerex.R

/**
 * Thumbnail of a captured page in the camera's preview carousel: the enhanced image when there is
 * one, otherwise the original, labelled with its one-based page number.
 */
@Composable
internal fun PreviewItem(page: Page, index: Int, modifier: Modifier = Modifier) {
    val shape = MaterialTheme.shapes.extraSmall
    BitmapImage(
        page.enhancedImage ?: page.originalImage,
        stringResource(R.string.gssdk_flow_page, index + 1),
        modifier
            .size(40.dp, 50.dp)
            .testTag("camera_preview_$index")
            .clip(shape)
            .border(Dp.Hairline, colorResource(R.color.camera_carousel_preview_border), shape),
        ContentScale.Crop,
    )
}
