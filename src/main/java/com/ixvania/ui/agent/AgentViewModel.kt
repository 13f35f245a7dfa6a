package com.ixvania.ui.agent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixvania.data.ApiClient
import com.ixvania.data.ChatMsg
import com.ixvania.data.SongRepository

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class AgentViewModel @Inject constructor(
    private val api: ApiClient,
    private val repo: SongRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(AgentUi())
    val ui: StateFlow<AgentUi> = _ui.asStateFlow()

    private var pending: Job? = null

    fun input(v: String) = _ui.update { it.copy(input = v) }
    /** A new chat: the reply still pending for the old one is dropped. */
    fun clear() { pending?.cancel(); _ui.update { AgentUi() } }

    fun send(text: String = _ui.value.input) {
        val msg = text.trim()
        // Blank text, or a send while a reply is pending, is ignored. busy stays true until a
        // reply or error is appended, or the chat is cleared.
        if (msg.isEmpty() || _ui.value.busy) return

        // History is built before launching, so the request always ends with this user message.
        val history = _ui.value.messages + ChatMsg("user", msg)
        _ui.update { it.copy(messages = history, input = "", busy = true) }

        pending = viewModelScope.launch {
            try {
                // Error notes shown in the chat are not sent back to the agent
                val reply = api.agent(history.filter { !it.content.startsWith("\u26A0\uFE0F") })
                // Songs are stored before the reply is shown. If addNew throws, the reply is
                // dropped and the warning appears instead.
                if (reply.songs.isNotEmpty()) repo.addNew(reply.songs)
                val note = if (reply.songs.isNotEmpty()) {
                    "\n\n🎵 Запущено треков: ${reply.songs.size} — они появятся в Библиотеке."
                } else ""
                _ui.update {
                    it.copy(
                        messages = it.messages + ChatMsg("assistant", reply.text + note),
                        busy = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        messages = it.messages + ChatMsg("assistant", "\u26A0\uFE0F ${e.message}"),
                        busy = false,
                    )
                }
            }
        }
    }
}
