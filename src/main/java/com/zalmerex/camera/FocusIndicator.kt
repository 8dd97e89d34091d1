package com.zalmerex.camera

/**
 * Shows where a tap asked the camera to focus, and how focusing ended.
 */
interface FocusIndicator {
    /**
     * Moves the indicator to this point of the preview, in view coordinates.
     */
    fun setPosition(x: Int, y: Int)

    fun showStart()

    fun showFinished(success: Boolean)

    fun hide()
}
