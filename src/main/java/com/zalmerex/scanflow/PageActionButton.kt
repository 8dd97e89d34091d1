/*
 * Compose buttons for page actions, each drawn as a circular icon above a short label and acting
 * either as a plain click button or as a toggle. PageActionButton and PageActionToggleButton pick
 * colors and wrap the caller's modifier with clickable or toggleable, then pass everything to
 * BasePageActionButton. BasePageActionButton stacks the icon content over the label and merges
 * them into one accessibility node with a single description. ActionButtonIcon draws the icon in a
 * circular Surface whose fill marks the checked state, and DistortionCorrectionButton maps the
 * curvature correction mode onto a toggle.
 */
package com.zalmerex.scanflow

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import com.zalmerex.R

/**
 * The clip comes before clickable, so the press indication is drawn inside a circle over the whole
 * icon-and-label column. When contentDescription is null, the label string is used instead.
 */
@Composable
fun PageActionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    @DrawableRes iconResId: Int,
    @StringRes labelResId: Int,
    contentDescription: String? = null,
    enabled: Boolean = true
) {
    // Only the content and disabled-content colors are read, because the icon container is always
    // transparent here.
    val colors = IconButtonDefaults.iconButtonColors()
    val labelColor = if (enabled) colors.contentColor else colors.disabledContentColor
    BasePageActionButton(
        modifier = modifier
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        labelResId = labelResId,
        labelColor = labelColor,
        contentDescription = contentDescription ?: stringResource(labelResId),
        content = {
            ActionButtonIcon(iconResId, Color.Transparent, labelColor)
        }
    )
}

@Composable
fun DistortionCorrectionButton(
    curvatureCorrectionMode: ScanFlowConfiguration.CurvatureCorrectionMode,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when is exhaustive over both modes, so adding a mode forces a new drawable branch.
    val gridDrawableRes = when (curvatureCorrectionMode) {
        ScanFlowConfiguration.CurvatureCorrectionMode.DISABLED -> R.drawable.distortion_grid
        ScanFlowConfiguration.CurvatureCorrectionMode.ENABLED -> R.drawable.straightened_distortion_grid
    }
    val label = stringResource(curvatureCorrectionMode.label)
    // The description is the distortion-correction string, a space, then the mode's own label. The
    // callback ignores the new checked value and just calls onToggle, so the caller owns the mode
    // change. It is remembered keyed on onToggle, which keeps the same lambda instance across
    // recompositions until onToggle changes.
    PageActionToggleButton(
        modifier = modifier,
        iconResId = gridDrawableRes,
        labelResId = R.string.gssdk_action_distortion,
        contentDescription = stringResource(R.string.gssdk_distortion_correction) + " " + label,
        checked = curvatureCorrectionMode == ScanFlowConfiguration.CurvatureCorrectionMode.ENABLED,
        onCheckedChange = remember(onToggle) { { _: Boolean -> onToggle() } }
    )
}

@Composable
fun PageActionToggleButton(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    @DrawableRes iconResId: Int,
    @StringRes labelResId: Int,
    contentDescription: String? = null,
    enabled: Boolean = true
) {
    // Only the content colors of these sets are used. The checked icon fill comes from the theme
    // primary color in ActionButtonIcon instead.
    val colors = if (checked) {
        IconButtonDefaults.filledIconToggleButtonColors()
    } else {
        IconButtonDefaults.iconToggleButtonColors()
    }
    val contentColor = if (enabled) colors.contentColor else colors.disabledContentColor
    // The interaction source is remembered so it survives recomposition. With indication set to
    // null there is no press ripple, unlike PageActionButton, and the filled icon alone shows the
    // state. Role.Checkbox lets accessibility services announce the checked state.
    val interactionSource = remember { MutableInteractionSource() }
    BasePageActionButton(
        modifier = modifier
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange
            ),
        labelResId = labelResId,
        labelColor = contentColor,
        contentDescription = contentDescription ?: stringResource(labelResId),
        content = {
            ActionButtonIcon(
                iconResId,
                if (checked) MaterialTheme.colorScheme.primary else Color.Transparent,
                if (checked) MaterialTheme.colorScheme.onPrimary else contentColor
            )
        }
    )
}

/**
 * The caller's modifier comes first, so its click or toggle handling covers the 4dp padding as
 * well. Merging descendants and setting one description makes a screen reader announce the button
 * as one element.
 */
@Composable
private fun BasePageActionButton(
    modifier: Modifier,
    @StringRes labelResId: Int,
    labelColor: Color,
    contentDescription: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .semantics(mergeDescendants = true) {
                this.contentDescription = contentDescription
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
        // Clearing the label's semantics stops it from being read a second time after the merged
        // description. Long labels wrap to at most two lines.
        Text(
            text = stringResource(labelResId),
            modifier = Modifier.clearAndSetSemantics {}, // Handled by parent
            color = labelColor,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ActionButtonIcon(
    @DrawableRes iconResId: Int,
    containerColor: Color,
    contentColor: Color
) {
    // The Surface supplies contentColor to the Icon, so the icon tint follows the checked and
    // enabled state chosen by the caller.
    Surface(
        shape = CircleShape,
        color = containerColor,
        contentColor = contentColor
    ) {
        // A 40dp box with 8dp padding on every side leaves 24dp for the drawable. The description
        // is null because the parent node carries it.
        Icon(
            painter = painterResource(iconResId),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .padding(8.dp)
        )
    }
}

//region Previews

@Preview(showBackground = true)
@Composable
private fun PageActionButtonPreview_LongLabel() {
    // Long and short label strings alternate so that wrapping and alignment can be compared side
    // by side.
    ScanFlowTheme(ScanFlowConfiguration()) {
        Surface {
            Row {
                PageActionButton(
                    iconResId = R.drawable.filtering_wand,
                    labelResId = R.string.gssdk_action_choose_filter,
                    onClick = {}
                )
                PageActionButton(
                    iconResId = R.drawable.rotate_90_cw,
                    labelResId = R.string.gssdk_action_rotate90_short,
                    onClick = {}
                )
                PageActionButton(
                    iconResId = R.drawable.filtering_wand,
                    labelResId = R.string.gssdk_action_choose_filter_short,
                    onClick = {}
                )
                PageActionButton(
                    iconResId = R.drawable.rotate_90_cw,
                    labelResId = R.string.gssdk_action_rotate90,
                    onClick = {}
                )
            }
        }
    }
}

/**
 * One preview is rendered for each mode that CurvatureCorrectionModeParameter supplies.
 */
@Preview(showBackground = true)
@Composable
private fun DistortionCorrectionButtonPreview(
    @PreviewParameter(CurvatureCorrectionModeParameter::class)
    curvatureCorrectionMode: ScanFlowConfiguration.CurvatureCorrectionMode
) {
    ScanFlowTheme(ScanFlowConfiguration()) {
        Surface {
            DistortionCorrectionButton(
                curvatureCorrectionMode,
                onToggle = {},
            )
        }
    }
}

//endregion
