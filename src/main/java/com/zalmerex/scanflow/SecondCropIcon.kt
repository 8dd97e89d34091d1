package com.zalmerex.scanflow

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalmerex.R

/**
 * Same crop drawable as CropIcon; changing one leaves the other unchanged.
 */
private val SecondCropIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_crop_white_24dp),
        contentDescription = ""
    )
}
