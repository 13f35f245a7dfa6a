package com.ixvania.ui.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixvania.data.AppSettings
import com.ixvania.data.Persona

/** Содержимое элемента списка голосов: чип персоны, выбранный, если это текущий голос. */
internal fun personaItemContent(
    items: List<Persona>,
    vm: VoiceViewModel,
    settingsState: State<AppSettings>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val p = items[index]
    val sub = if (p.type == "vox") "твой голос" else "персона"
    val settings = settingsState.value
    VoiceChip(p.name, p.imageUrl, sub, settings.voiceId == p.id) { vm.chooseVoice(p) }
}
