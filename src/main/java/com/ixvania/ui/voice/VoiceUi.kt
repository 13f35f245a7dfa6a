/*
 * Holds immutable state for the voice screen. The defaults describe a fresh screen: no clip and no
 * upload in progress, COVER mode, empty text fields and fallback models.
 */
package com.ixvania.ui.voice

import com.ixvania.data.SunoModel

data class VoiceUi(
    val clipId: String? = null,
    val uploading: Boolean = false,
    val uploadTitle: String = "Мой голос",
    val mode: VoiceMode = VoiceMode.COVER,
    val tags: String = "",
    val lyrics: String = "",
    val title: String = "",
    val audioWeight: Int = 65,
    val model: String = "auto",
    val models: List<SunoModel> = SunoModel.FALLBACK,
    val busy: Boolean = false,
    val message: String? = null,
)
