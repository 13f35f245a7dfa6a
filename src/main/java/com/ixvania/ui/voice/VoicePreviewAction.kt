package com.ixvania.ui.voice

/** Прослушать запись: вызывает [VoiceViewModel.preview]. */
internal class VoicePreviewAction(private val vm: VoiceViewModel) : () -> Unit {
    /**
     * Each invocation calls preview() on the same view model held here.
     */
    override fun invoke() = vm.preview()
}
