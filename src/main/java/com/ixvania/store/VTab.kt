/*
 * Two tabs, each entry carrying the TabItem label and icon shown for it.
 */
package com.ixvania.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.WorkspacePremium
import com.ixvania.ui.components.TabItem

enum class VTab(val item: TabItem) {
    CLIP(TabItem("Клип", Icons.Filled.Movie)),
    PRO(TabItem("Тарифы", Icons.Filled.WorkspacePremium))
}
