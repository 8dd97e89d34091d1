/*
 * Builds a ring outline: an oval filling the bounds and an inner oval inset by the thickness,
 * which the even-odd fill rule cuts out.
 */
package com.zalmerex.scanflow

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

internal data class RingShape(private val thickness: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val strokePx = with(density) { thickness.toPx() }
        val width = size.width
        val height = size.height
        // Caps thickness at half the shorter side; a 100x40 px box with a 30 px stroke gives t =
        // 20.
        val t = strokePx.coerceAtMost(min(width, height) / 2f)
        val path =
            Path().apply {
                fillType = PathFillType.EvenOdd
                addOval(Rect(Offset.Zero, size))
                // In that 100x40 case, height 40 is not above 40, so no hole is added and a solid
                // oval results.
                if (width > t * 2 && height > t * 2) {
                    addOval(Rect(t, t, width - t, height - t))
                }
            }
        return Outline.Generic(path)
    }
}
