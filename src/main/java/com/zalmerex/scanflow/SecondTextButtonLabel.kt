package com.zalmerex.scanflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as TextButtonLabel, but a separate value.
 */
private val SecondTextButtonLabel: @Composable RowScope.() -> Unit = { Text("TextButton") }
