/*
 * Builds a Material 3 light color scheme from just two configuration colors, foreground and
 * background, and wraps the given content in it. A preview renders a demo image under that theme
 * for each configuration the provider supplies.
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.PreviewParameter
import com.zalmerex.R

@Composable
internal fun ScanFlowTheme(
    configuration: ScanFlowConfiguration,
    content: @Composable () -> Unit,
) {
    // Each role pair takes opposite colors. Primary and the on-surface and on-background roles get
    // the foreground, while onPrimary, background and surface get the background, so filled
    // primary elements show the two colors swapped.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(configuration.foregroundColor),
            onPrimary = Color(configuration.backgroundColor),
            background = Color(configuration.backgroundColor),
            onBackground = Color(configuration.foregroundColor),
            surface = Color(configuration.backgroundColor),
            onSurface = Color(configuration.foregroundColor),
            onSurfaceVariant = Color(configuration.foregroundColor),
        ),
        content = content,
    )
}

@LightDarkPreviews
@Composable
private fun ThemePreview(
    @PreviewParameter(ConfigurationProvider::class) configuration: ScanFlowConfiguration,
) {
    ScanFlowTheme(configuration) {
        Image(
            painter = painterResource(id = R.drawable.demo_image),
            contentDescription = null,
        )
    }
}
