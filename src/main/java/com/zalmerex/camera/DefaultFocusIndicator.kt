/*
 * Draws a stroked focus circle over a transparent FrameLayout. setPosition moves the center,
 * showStart makes it visible in white, showFinished recolors it green or red, and hide stops
 * drawing. Each state change calls invalidate, so onDraw repaints from the shared paint and
 * center.
 */
package com.zalmerex.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zalmerex.R

internal open class DefaultFocusIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), FocusIndicator {

    /**
     * Lazy, so the first read takes the current size; setPosition mutates this same Point instead
     * of replacing it.
     */
    private val center: Point by lazy {
        Point(width / 2, height / 2)
    }

    private val paint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            // Stroke width comes from a dimension resource, converted to pixels.
            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.focus_indicator_stroke_size).toFloat()
            isAntiAlias = true
        }
    }

    private var isVisible: Boolean = false

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun setPosition(x: Int, y: Int) {
        center.set(x, y)
    }

    override fun showStart() {
        setVisible(true)
        setColor(Color.WHITE)
    }

    /**
     * Visibility is left unchanged, so a result arriving after hide stays hidden.
     */
    override fun showFinished(success: Boolean) {
        setColor(if (success) Color.GREEN else Color.RED)
    }

    override fun hide() {
        setVisible(false)
    }

    private fun setVisible(visible: Boolean) {
        isVisible = visible
        invalidate()
    }

    private fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!isVisible) {
            return
        }

        // The radius uses integer division, so a 25 px size gives a 12 px radius.
        val size = context.resources.getDimensionPixelSize(R.dimen.focus_indicator_size)
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), (size / 2).toFloat(), paint)
    }
}
