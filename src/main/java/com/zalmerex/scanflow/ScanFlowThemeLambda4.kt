package com.zalmerex.scanflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as ScanFlowThemeLambda3, but a separate value.
 */
private val ScanFlowThemeLambda4: @Composable RowScope.() -> Unit = { Text("TextButton") }
