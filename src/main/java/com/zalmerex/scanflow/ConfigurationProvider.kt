/*
 * Supplies a Compose preview with two ScanFlowConfiguration variants: the defaults first, then a
 * white foreground with a blue shutter button background.
 */
package com.zalmerex.scanflow

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.tooling.preview.PreviewParameterProvider

/**
 * Source of ScanFlowConfigurations for the preview.
 */
internal class ConfigurationProvider : PreviewParameterProvider<ScanFlowConfiguration> {
    /**
     * toArgb turns each Compose Color into a packed ARGB Int before it is passed to the
     * configuration.
     */
    override val values: Sequence<ScanFlowConfiguration> = sequenceOf(
        ScanFlowConfiguration(),
        ScanFlowConfiguration(foregroundColor = Color.White.toArgb(), shutterButtonBackgroundColor = Color.Blue.toArgb())
    )
}
