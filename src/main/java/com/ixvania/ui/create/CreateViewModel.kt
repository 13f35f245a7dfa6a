/*
 * Holds the song-creation form as one immutable CreateUi value in a StateFlow, which the screen
 * reads and changes through edit and the setters. Models load at construction. writeLyrics fills
 * lyrics from a topic. create validates, sends a GenerateRequest, stores the returned tracks and
 * reports through the shared message field, which consumeMessage clears.
 */
package com.ixvania.ui.create

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvania.data.ApiClient
import com.ixvania.data.GenerateRequest
import com.ixvania.data.SettingsStore
import com.ixvania.data.SongRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class CreateViewModel @Inject constructor(
    private val api: ApiClient,
    private val repo: SongRepository,
    private val settings: SettingsStore
) : ViewModel() {

    /**
     * The starting model comes from stored settings, so a choice made with setModel carries into
     * later instances.
     */
    private val _ui = MutableStateFlow(CreateUi(model = settings.current.model))
    val ui: StateFlow<CreateUi> = _ui.asStateFlow()

    init { loadModels() }

    fun loadModels() = viewModelScope.launch {
        // A failed fetch is dropped silently, leaving models at its CreateUi default.
        runCatching { api.models() }.onSuccess { list ->
            _ui.update { it.copy(models = list) }
        }
    }

    /**
     * update applies f atomically but may call it more than once, so f should have no side
     * effects.
     */
    fun edit(f: (CreateUi) -> CreateUi) = _ui.update(f)

    fun setModel(key: String) {
        settings.update(model = key)
        _ui.update { it.copy(model = key) }
    }

    fun writeLyrics() = viewModelScope.launch {
        // Description wins; the title is used only when the description is blank, e.g. description
        // "  " and title "Rain" give "Rain".
        val topic = _ui.value.description.ifBlank { _ui.value.title }
        if (topic.isBlank()) {
            _ui.update { it.copy(message = "Напиши тему в поле «Описание» или «Название»") }
            return@launch
        }
        _ui.update { it.copy(lyricsBusy = true) }
        try {
            val text = api.lyrics(topic)
            // Switching to custom lets create send these lyrics without a description.
            _ui.update { it.copy(custom = true, lyrics = text, lyricsBusy = false) }
        } catch (e: Exception) {
            _ui.update { it.copy(lyricsBusy = false, message = e.message) }
        }
    }

    fun create(onDone: () -> Unit) = viewModelScope.launch {
        val s = _ui.value
        if (!s.custom && s.description.isBlank()) {
            _ui.update { it.copy(message = "Опиши песню") }; return@launch
        }
        // Custom mode needs lyrics, style tags or the instrumental flag.
        if (s.custom && s.lyrics.isBlank() && !s.instrumental && s.tags.isBlank()) {
            _ui.update { it.copy(message = "Добавь текст или стиль") }; return@launch
        }
        _ui.update { it.copy(busy = true) }
        try {
            val req = GenerateRequest(
                custom = s.custom,
                description = s.description,
                lyrics = s.lyrics,
                tags = s.tags,
                negativeTags = s.negativeTags,
                title = s.title,
                instrumental = s.instrumental,
                model = s.model,
                weirdness = if (s.advanced) s.weirdness else null,
                styleWeight = if (s.advanced) s.styleWeight else null,
                vocalGender = s.vocalGender,
                personaId = s.personaId
            )
            val created = api.generate(req)
            repo.addNew(created)
            // The success notice shares the message field with errors
            _ui.update {
                it.copy(
                    busy = false,
                    message = "Запущено: ${created.size} трек(а). Смотри в Библиотеке"
                )
            }
            // Runs only after the tracks are stored; on failure the error is shown instead.
            onDone()
        } catch (e: Exception) {
            _ui.update { it.copy(busy = false, message = e.message) }
        }
    }

    fun consumeMessage() = _ui.update { it.copy(message = null) }
}
