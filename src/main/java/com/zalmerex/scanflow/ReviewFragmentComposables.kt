/*
 * Defines two composable icons, each pairing a drawable resource with a content description read
 * from string resources.
 */
package com.zalmerex.scanflow

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zalmerex.R

/**
 * Internal, so other files in this module can use it.
 */
internal val BackIcon = @Composable {
    // stringResource only works during composition, which is why the description is resolved
    // inside this lambda.
    Icon(
        painter = painterResource(id = R.drawable.baseline_close_24),
        contentDescription = stringResource(R.string.gssdk_action_back)
    )
}

private val EditPagesIcon = @Composable {
    Icon(
        painter = painterResource(id = R.drawable.baseline_grid_view_24),
        contentDescription = stringResource(R.string.gssdk_action_edit_pages)
    )
}
