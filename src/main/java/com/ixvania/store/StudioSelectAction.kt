package com.ixvania.store

import androidx.compose.runtime.MutableState
import com.ixvania.data.Song

internal class StudioSelectAction(
    private val song: Song,
    private val studioFor: MutableState<Song?>,
) : () -> Unit {
    /**
     * Writing the song into the shared state is the whole selection. Observers of studioFor
     * react.
     */
    override fun invoke() {
        studioFor.value = song
    }
}
