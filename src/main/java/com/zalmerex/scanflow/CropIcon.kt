/*
 * Supplies an internal composable that draws the crop drawable as an Icon with an empty content
 * description.
 */
package com.zalmerex.scanflow

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalmerex.R

/**
 * Being internal, other files in this module can use it.
 */
internal val CropIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_crop_white_24dp),
        contentDescription = ""
    )
}
