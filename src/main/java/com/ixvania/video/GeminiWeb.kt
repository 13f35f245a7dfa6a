package com.ixvania.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Held at file level so every use shares one content lambda.
 */
private val doneButtonContent: @Composable (RowScope.() -> Unit) = { Text("Готово", fontWeight = FontWeight.SemiBold) }
