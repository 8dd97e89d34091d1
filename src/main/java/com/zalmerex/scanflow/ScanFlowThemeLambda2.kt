package com.zalmerex.scanflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same fixed label as ScanFlowThemeLambda1, but a separate value.
 */
private val ScanFlowThemeLambda2: @Composable RowScope.() -> Unit = { Text("Button") }
