/*
 * Backs the song library screen by playing songs and starting remote actions (extend, cover,
 * stems, concat) whose resulting songs are added to the repository. Each action runs through act,
 * which writes either a success text or the error text into one message flow. The screen then
 * calls consume to clear that message together with the repository error. A repository refresh
 * happens at construction only when nothing is loaded yet.
 */
package com.ixvania.ui.library

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvania.audio.Player
import com.ixvania.data.ApiClient
import com.ixvania.data.GenerateRequest
import com.ixvania.data.SettingsStore
import com.ixvania.data.Song
import com.ixvania.data.SongRepository
import com.ixvania.store.SunoPlayback
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LibraryViewModel @Inject constructor(
    val repo: SongRepository,
    val player: Player,
    private val api: ApiClient,
    val settings: SettingsStore,
) : ViewModel() {

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Checking loaded first keeps a new instance from reloading a list that is already there.
     */
    init { if (!repo.state.value.loaded) repo.refresh() }

    val settingsState = settings.state

    /** Прямой URL, если он есть; иначе — через SunoPlayback. */
    fun play(s: Song, context: Context) {
        // Failed songs never reach the player; the user gets this message instead.
        if (s.isFailed) { _message.value = "Эта генерация завершилась ошибкой"; return }
        val direct = s.audioUrl
        if (direct != null) player.play(direct, s.title, s.imageUrl)
        else SunoPlayback.play(context, player, s.id, s.title, s.imageUrl)
    }

    fun extend(s: Song, at: Double?, lyrics: String, tags: String) = act("Продление запущено") {
        // Blank tags fall back to the song's own tags, or to an empty string when it has none.
        val req = GenerateRequest(custom = true, lyrics = lyrics, tags = tags.ifBlank { s.tags.orEmpty() }, title = s.title, model = settings.current.model)
        repo.addNew(api.extend(s.id, at, req))
    }

    fun cover(s: Song, tags: String, useVoice: Boolean = false) = act("Кавер запущен") {
        val current = settings.current
        // Only the voice id depends on useVoice; persona type and clip id are always sent from
        // settings.
        val req = GenerateRequest(
            custom = true, tags = tags, title = s.title, model = current.model,
            personaId = if (useVoice) current.voiceId else null, personaType = current.voiceType, personaClipId = current.voiceClipId,
        )
        repo.addNew(api.cover(s.id, req))
    }

    fun stems(s: Song) = act("Разделение на дорожки запущено") { repo.addNew(api.stems(s.id)) }
    /**
     * concat yields one song, so it is wrapped in a list for addNew.
     */
    fun concat(s: Song) = act("Склеиваю в целую песню") { repo.addNew(listOf(api.concat(s.id))) }

    /** Запускает действие: при успехе сообщает okMessage, при сбое — текст ошибки. */
    private fun act(okMessage: String, block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
            // Set only after block returns without throwing, so a failure's text is never
            // overwritten.
            _message.value = okMessage
        } catch (e: Exception) {
            // An exception without a message still shows that the action failed.
            _message.value = e.message ?: "Ошибка"
        }
    }

    fun consume() { _message.value = null; repo.clearError() }
}
