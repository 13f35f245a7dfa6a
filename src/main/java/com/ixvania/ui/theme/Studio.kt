package com.ixvania.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * "Studio" design tokens — a graphite foundation with an orange accent.
 */
object Studio {
    // base
    val Bg = Color(0xFF0E0E10)
    val Surface = Color(0xFF161618)
    val Surface2 = Color(0xFF1E1E21)
    val Surface3 = Color(0xFF26262A)

    val Line = Color(0xFF2A2A2F)
    val Line2 = Color(0xFF3A3A40)

    // text
    val Text = Color(0xFFEDEDEF)
    val Text2 = Color(0xFFC8C8CE)
    val Muted = Color(0xFFA1A1AA)
    val Faint = Color(0xFF71717A)

    // accent ramp
    val Accent = Color(0xFFFF8A3D)
    val AccentHi = Color(0xFFFFAA6E)
    /**
     * Alpha 0x26 is 38/255, about 15% opacity of Accent, so the final tint depends on whatever is
     * drawn beneath it.
     */
    val AccentDim = Color(0x26FF8A3D)
    val OnAccent = Color(0xFF1A1008)

    // semantic
    val Ok = Color(0xFF4ADE80)
    val Warn = Color(0xFFFBBF24)
    val Err = Color(0xFFF87171)
    val Rec = Color(0xFFFF4D4D)
}
