/*
 * Plain data for one slide: its icon, title, body text and bullet lines.
 */
package com.ixvania.store

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Slide(val icon: ImageVector, val title: String, val text: String, val bullets: List<String>)
