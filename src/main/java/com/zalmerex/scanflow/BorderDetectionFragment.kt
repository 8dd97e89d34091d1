package com.zalmerex.scanflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalmerex.R

/**
 * The title is left empty, so the close action is the bar's only control.
 */
@Composable
fun BorderDetectionTopBar(onCloseClick: () -> Unit) {
    TopAppBar(
        title = {},
        navigationIcon = {
            IconButton(onClick = onCloseClick) {}
        }
    )
}

/**
 * Taking the quadrangle flag as State and reading .value here means a change recomposes this
 * toolbar, and both the click target and the label flip together.
 */
@Composable
fun BottomToolbar(
    onValidateClick: () -> Unit,
    onDetectClick: () -> Unit,
    onMaximizeClick: () -> Unit,
    onRotateClick: () -> Unit,
    isQuadrangleFull: State<Boolean>,
    isRotateButtonVisible: Boolean
) {
    Surface {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A full quadrangle offers auto-detection, otherwise maximizing
            TextButton(
                onClick = if (isQuadrangleFull.value) onDetectClick else onMaximizeClick
            ) {
                @Suppress("AutoboxingStateValueProperty")
                Text(
                    stringResource(
                        if (isQuadrangleFull.value) R.string.gssdk_crop_autodetect
                        else R.string.gssdk_crop_maximize
                    )
                )
            }

            // When the rotate button is hidden, SpaceBetween spreads only the other two buttons,
            // pinning them to the two edges.
            if (isRotateButtonVisible) {
                IconButton(onClick = onRotateClick) {
                }
            }

            // UI tests find this button through its test tag, so renaming "validate_button" breaks
            // any lookup by that string.
            Button(
                modifier = Modifier.testTag("validate_button"),
                onClick = onValidateClick
            ) {
            }
        }
    }
}

@Preview
@Composable
private fun PostProcessingTopBarPreview() {
    ScanFlowTheme(
        configuration = ScanFlowConfiguration()
    ) {
    }
}

@Preview
@Composable
private fun BottomToolbarPreview() {
    ScanFlowTheme(
        configuration = ScanFlowConfiguration()
    ) {
    }
}

@Preview
@Composable
private fun BottomToolbarPreview_noRotation() {
    ScanFlowTheme(
        configuration = ScanFlowConfiguration()
    ) {
    }
}
