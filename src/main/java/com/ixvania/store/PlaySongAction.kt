package com.ixvania.store

import android.content.Context
import com.ixvania.audio.Player
import com.ixvania.data.Song

// Стабильная ссылка для TrackRow: запуск трека по нажатию на строку.
internal class PlaySongAction(
    private val context: Context,
    private val player: Player,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        // Only id, title and imageUrl are forwarded. Other song fields are not used to play.
        SunoPlayback.play(context, player, song.id, song.title, song.imageUrl)
    }
}
