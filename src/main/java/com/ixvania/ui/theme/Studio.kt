package com.ixvania.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * "Studio" design tokens — a graphite foundation with an orange accent.
 */
object Studio {
    // base
    val bg = Color(0xFF0E0E10)
    val surface = Color(0xFF161618)
    val surface2 = Color(0xFF1E1E21)
    val surface3 = Color(0xFF26262A)

    val line = Color(0xFF2A2A2F)
    val line2 = Color(0xFF3A3A40)

    // text
    val text = Color(0xFFEDEDEF)
    val text2 = Color(0xFFC8C8CE)
    val muted = Color(0xFFA1A1AA)
    val faint = Color(0xFF71717A)

    // accent ramp
    val accent = Color(0xFFFF8A3D)
    val accentHi = Color(0xFFFFAA6E)
    /**
     * Alpha 0x26 is 38/255, about 15% opacity of accent, so the final tint depends on whatever is
     * drawn beneath it.
     */
    val accentDim = Color(0x26FF8A3D)
    val onAccent = Color(0xFF1A1008)

    // semantic
    val ok = Color(0xFF4ADE80)
    val warn = Color(0xFFFBBF24)
    val err = Color(0xFFF87171)
    val rec = Color(0xFFFF4D4D)
}
