package com.ixvania.ui.voice

/** Убрать запись: вызывает [VoiceViewModel.discard]. */
internal class VoiceDiscardAction(private val vm: VoiceViewModel) : () -> Unit {
    /**
     * Implements () -> Unit, so it can be passed wherever a plain callback is expected.
     */
    override fun invoke() = vm.discard()
}
