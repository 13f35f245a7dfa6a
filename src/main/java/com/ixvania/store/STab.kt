/*
 * Defines the five app tabs, each with the label and icon of its TabItem.
 */
package com.ixvania.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.WorkspacePremium

import com.ixvania.ui.components.TabItem

/**
 * Entries keep declaration order, so moving one changes its ordinal and its place in entries.
 */
enum class STab(val item: TabItem) {
    PRODUCER(TabItem("Продюсер", Icons.Filled.AutoAwesome)),
    VOICES(TabItem("Голоса", Icons.Filled.GraphicEq)),
    LIBRARY(TabItem("Библиотека", Icons.Filled.LibraryMusic)),
    SUNO(TabItem("Suno", Icons.Filled.Language)),
    PRO(TabItem("Тарифы", Icons.Filled.WorkspacePremium)),
}
