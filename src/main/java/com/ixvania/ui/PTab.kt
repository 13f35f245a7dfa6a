/*
 * Defines five fixed tabs. Each constant carries a TabItem built from a display string and a
 * filled Material icon.
 */
package com.ixvania.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Tune

import com.ixvania.ui.components.TabItem

/**
 * Declaration order sets each constant's ordinal and the order of values(), so reordering
 * constants changes both.
 */
enum class PTab(val item: TabItem) {
    PRODUCER(TabItem("Продюсер", Icons.Filled.AutoAwesome)),
    VOICES(TabItem("Голоса", Icons.Filled.GraphicEq)),
    LIBRARY(TabItem("Библиотека", Icons.Filled.LibraryMusic)),
    SUNO(TabItem("Suno", Icons.Filled.Language)),
    SETTINGS(TabItem("Настройки", Icons.Filled.Tune)),
}
