/*
 * Defines a file-private composable with a RowScope receiver that shows the fixed text "Button".
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val ButtonLabel: @Composable RowScope.() -> Unit = { Text("Button") }
