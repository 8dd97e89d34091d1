package com.zalmerex.barcodeflow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.zalmerex.camera.SpatialBarcode

/**
 * Outlines the detected codes over the camera preview. The preview fills the view, cropping the
 * frames at its centre, so the codes' bounds are mapped from the frames the same way.
 */
class BarcodeOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    @ColorInt
    var overlayColor: Int = Color.GREEN
        set(value) {
            field = value
            paint.color = value
            invalidate()
        }

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        isAntiAlias = true
        color = overlayColor
    }

    private var codes: List<SpatialBarcode> = emptyList()

    fun updateDetectedCodes(codes: List<SpatialBarcode>) {
        this.codes = codes
        invalidate()
    }

    /**
     * The bounds of [code] in this view, or null when the code has no position.
     */
    private fun mapToView(code: SpatialBarcode): RectF? {
        val bounds = code.bounds ?: return null
        if (code.sourceImageWidth <= 0 || code.sourceImageHeight <= 0) return null
        val scale = maxOf(width.toFloat() / code.sourceImageWidth, height.toFloat() / code.sourceImageHeight)
        val dx = (width - code.sourceImageWidth * scale) / 2
        val dy = (height - code.sourceImageHeight * scale) / 2
        return RectF(bounds.left * scale + dx, bounds.top * scale + dy, bounds.right * scale + dx, bounds.bottom * scale + dy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = 8 * resources.displayMetrics.density
        codes.forEach { code -> mapToView(code)?.let { canvas.drawRoundRect(it, radius, radius, paint) } }
    }
}
