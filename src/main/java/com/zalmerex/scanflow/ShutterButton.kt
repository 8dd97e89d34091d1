/*
 * Draws the capture button as two nested circles. The outer box takes its size from a dimension
 * resource, draws a 3dp ring in color, handles clicks as a button and carries the accessibility
 * description. The inner box draws the filled disc, centred by the outer box's alignment. The
 * disc's scale comes from an animated float driven by animateShutter, so turning the flag on or
 * off eases the disc between full size and 80% instead of jumping.
 */
package com.zalmerex.scanflow

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalmerex.R

/**
 * Round shutter: a ring in [color] around a disc in [circleColor]. While [animateShutter] is true
 * the disc shrinks, showing that a capture is running.
 */
@Composable
internal fun ShutterButton(
    modifier: Modifier = Modifier,
    contentDescription: String,
    animateShutter: Boolean,
    color: Color,
    circleColor: Color,
    onClick: () -> Unit,
) {
    // The target is 0.8 while animateShutter is true and 1 otherwise, and the value animates
    // toward a new target whenever the flag changes.
    val circleScale by animateFloatAsState(if (animateShutter) 0.8f else 1f, label = "shutter")
    Box(
        modifier = modifier
            .size(dimensionResource(R.dimen.shutter_button_size))
            .semantics { this.contentDescription = contentDescription }
            .border(3.dp, color, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Scale changes only the drawing, not the layout, so the inner box keeps its size and
        // stays centred while the painted disc shrinks; at 0.8, a disc 60 units wide is drawn 48
        // wide.
        Box(
            modifier = Modifier
                .size(dimensionResource(R.dimen.shutter_button_inner_circle_size))
                .scale(circleScale)
                .background(circleColor, CircleShape),
        )
    }
}
