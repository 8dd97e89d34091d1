package com.zalmerex.scanflow

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton

object ViewUtils {
    /**
     * Colours a filled button: [backgroundColor] behind [textColor], both at 38% opacity while
     * the button is disabled.
     */
    @JvmStatic
    fun applyColorForFilled(button: MaterialButton, @ColorInt backgroundColor: Int, @ColorInt textColor: Int) {
        button.backgroundTintList = enabledStateList(backgroundColor)
        button.setTextColor(enabledStateList(textColor))
        button.iconTint = enabledStateList(textColor)
    }

    private fun enabledStateList(@ColorInt color: Int) = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(ColorUtils.setAlphaComponent(color, 0x61), color)
    )
}

/**
 * Keeps phones (smallest width under 600dp) in portrait; tablets turn freely.
 */
fun Activity.lockOrientationToPortraitOnPhones() {
    if (resources.configuration.smallestScreenWidthDp < 600) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
