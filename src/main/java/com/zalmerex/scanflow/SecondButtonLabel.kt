package com.zalmerex.scanflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same fixed label as ButtonLabel, but a separate value.
 */
private val SecondButtonLabel: @Composable RowScope.() -> Unit = { Text("Button") }
