package com.zalmerex.scanflow

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.datasource.CollectionPreviewParameterProvider

/**
 * Previews a composable in light and dark mode.
 */
@Preview(name = "Light", uiMode = Configuration.UI_MODE_NIGHT_NO, showBackground = true)
@Preview(name = "Dark", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true)
internal annotation class LightDarkPreviews

/**
 * Previews a composable on a phone, in landscape and on a tablet.
 */
@Preview(name = "Phone", device = "spec:width=411dp,height=891dp", showBackground = true)
@Preview(name = "Landscape", device = "spec:width=891dp,height=411dp", showBackground = true)
@Preview(name = "Tablet", device = "spec:width=1280dp,height=800dp,dpi=240", showBackground = true)
internal annotation class AdaptivePreviews

/**
 * Page counts for the preview carousel: none, one and several pages.
 */
internal class PageCountProvider : CollectionPreviewParameterProvider<Int>(
    listOf(0, 1, 3)
)
