package com.zalmerex.camera

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

/**
 * Surface showing the camera preview at the frames' aspect ratio, either filling its parent (cropping
 * the frames) or fitting inside it.
 */
class PreviewSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SurfaceView(context, attrs, defStyleAttr) {

    var aspectFill: Boolean = false

    private var aspectRatio = 0f

    /**
     * Sets the width to height ratio of the displayed frames.
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Size cannot be negative" }
        aspectRatio = width.toFloat() / height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio == 0f || height == 0) {
            setMeasuredDimension(width, height)
            return
        }
        // Filling grows the side that is too short for the ratio; fitting shrinks the one too long.
        if ((width < height * aspectRatio) == aspectFill) {
            setMeasuredDimension((height * aspectRatio).roundToInt(), height)
        } else {
            setMeasuredDimension(width, (width / aspectRatio).roundToInt())
        }
    }
}
