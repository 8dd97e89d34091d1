package com.zalmerex.scanflow

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zalmerex.core.Quadrangle
import kotlin.math.hypot
import kotlin.math.min

/**
 * Shows an image with a quadrangle whose corners the user drags. The quadrangle is kept in the
 * pixels of the full image, which [imageScale] relates to the (possibly subsampled) bitmap shown.
 * While a corner moves, [magnifier] shows the area around it enlarged.
 */
internal class BorderDetectionImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var magnifier: MagnifierView? = null
    var onQuadrangleChanged: () -> Unit = {}

    private var bitmap: Bitmap? = null
    private var imageScale = 1f
    private var corners = emptyList<PointF>()
    private var draggedCorner = -1

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.rgb(0x1E, 0x90, 0xFF)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** The edited quadrangle, in the full image's pixels. */
    var quadrangle: Quadrangle
        get() = Quadrangle(PointF(corners[0].x, corners[0].y), PointF(corners[1].x, corners[1].y), PointF(corners[2].x, corners[2].y), PointF(corners[3].x, corners[3].y))
        set(value) {
            corners = value.points.map { PointF(it.x, it.y) }
            invalidate()
            onQuadrangleChanged()
        }

    private val imageWidth get() = (bitmap?.width ?: 0) * imageScale
    private val imageHeight get() = (bitmap?.height ?: 0) * imageScale

    /** The quadrangle that covers the whole image. */
    val fullQuadrangle: Quadrangle
        get() = Quadrangle(PointF(0f, 0f), PointF(imageWidth, 0f), PointF(imageWidth, imageHeight), PointF(0f, imageHeight))

    /** False until [setImage] gives the view its image and quadrangle. */
    val isImageShown: Boolean
        get() = corners.isNotEmpty()

    val isQuadrangleFull: Boolean
        get() = isImageShown && quadrangle == fullQuadrangle

    /**
     * Shows [bitmap], which is the full image divided by [imageScale], with [quadrangle]; a
     * missing or empty quadrangle covers the whole image.
     */
    fun setImage(bitmap: Bitmap, imageScale: Float, quadrangle: Quadrangle?) {
        this.bitmap = bitmap
        this.imageScale = imageScale
        magnifier?.bitmap = bitmap
        this.quadrangle = quadrangle?.takeUnless { it.isEmpty } ?: fullQuadrangle
    }

    fun maximize() {
        quadrangle = fullQuadrangle
    }

    /** Maps full-image pixels to this view, fitting the image in the middle, inside the padding. */
    private fun imageToView(): Matrix = Matrix().apply {
        if (imageWidth == 0f || imageHeight == 0f) return@apply
        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        val scale = min(availableWidth / imageWidth, availableHeight / imageHeight)
        setScale(scale, scale)
        postTranslate(paddingLeft + (availableWidth - imageWidth * scale) / 2, paddingTop + (availableHeight - imageHeight * scale) / 2)
    }

    private fun mapToView(points: List<PointF>): FloatArray =
        points.flatMap { listOf(it.x, it.y) }.toFloatArray().also { imageToView().mapPoints(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = bitmap ?: return
        val destination = RectF(0f, 0f, imageWidth, imageHeight).also { imageToView().mapRect(it) }
        canvas.drawBitmap(bitmap, null, destination, null)
        val points = mapToView(corners)
        val path = Path().apply {
            moveTo(points[0], points[1])
            for (i in 1 until 4) lineTo(points[2 * i], points[2 * i + 1])
            close()
        }
        canvas.drawPath(path, linePaint)
        for (i in 0 until 4) {
            canvas.drawCircle(points[2 * i], points[2 * i + 1], HANDLE_RADIUS_DP * density, handlePaint)
            canvas.drawCircle(points[2 * i], points[2 * i + 1], HANDLE_RADIUS_DP * density, linePaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Takes the nearest corner within reach of the finger.
                val points = mapToView(corners)
                draggedCorner = (0 until 4).minByOrNull { hypot(points[2 * it] - event.x, points[2 * it + 1] - event.y) }
                    ?.takeIf { hypot(points[2 * it] - event.x, points[2 * it + 1] - event.y) <= TOUCH_RADIUS_DP * density } ?: -1
                if (draggedCorner < 0) return false
                moveCorner(event)
            }
            MotionEvent.ACTION_MOVE -> if (draggedCorner >= 0) moveCorner(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                draggedCorner = -1
                magnifier?.visibility = GONE
            }
        }
        return true
    }

    private fun moveCorner(event: MotionEvent) {
        val point = floatArrayOf(event.x, event.y)
        Matrix().also { imageToView().invert(it) }.mapPoints(point)
        // Corners stay inside the image.
        corners[draggedCorner].set(point[0].coerceIn(0f, imageWidth), point[1].coerceIn(0f, imageHeight))
        // The loupe shows the bitmap twice as large as this view does.
        val zoom = 2 * imageToView().mapRadius(1f) * imageScale
        magnifier?.show(corners[draggedCorner].x / imageScale, corners[draggedCorner].y / imageScale, zoom)
        invalidate()
        onQuadrangleChanged()
    }

    private companion object {
        const val HANDLE_RADIUS_DP = 8
        const val TOUCH_RADIUS_DP = 40
    }
}

/**
 * Round loupe that shows the bitmap around a point enlarged, with a cross on the point.
 */
internal class MagnifierView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var bitmap: Bitmap? = null
    private val center = PointF()
    private var zoom = 2f
    private val clip = Path()
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
        color = Color.WHITE
    }

    /** Shows the area around ([x], [y]), in the bitmap's pixels, [zoom] screen pixels a bitmap pixel. */
    fun show(x: Float, y: Float, zoom: Float) {
        center.set(x, y)
        this.zoom = zoom
        visibility = VISIBLE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = bitmap ?: return
        val radius = min(width, height) / 2f
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawColor(Color.BLACK)
        canvas.translate(width / 2f - center.x * zoom, height / 2f - center.y * zoom)
        canvas.scale(zoom, zoom)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.restore()
        canvas.drawLine(width / 2f - radius / 4, height / 2f, width / 2f + radius / 4, height / 2f, crossPaint)
        canvas.drawLine(width / 2f, height / 2f - radius / 4, width / 2f, height / 2f + radius / 4, crossPaint)
        canvas.drawCircle(width / 2f, height / 2f, radius - crossPaint.strokeWidth, crossPaint)
    }
}
