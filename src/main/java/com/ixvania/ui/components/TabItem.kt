package com.ixvania.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Вкладка с заголовком и иконкой.*/
data class TabItem(
  val title: String,
  val icon: ImageVector,
)
