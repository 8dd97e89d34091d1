/*
 * Defines a file-private composable with a RowScope receiver that shows the fixed text
 * "TextButton".
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val TextButtonLabel: @Composable RowScope.() -> Unit = { Text("TextButton") }
