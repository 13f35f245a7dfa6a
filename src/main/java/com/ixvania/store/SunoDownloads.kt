/*
 * Keeps process-wide download state that Compose observes: per-id progress and cache flags, a
 * pending save request, and a buffered stream of one-shot messages. refreshCached only sets flags
 * to true and never clears them.
 */
package com.ixvania.store

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.ixvania.notify.Notifier
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Состояние скачиваний на время жизни процесса: progress — ход загрузки,
 * cached — что уже есть в кэше на устройстве, messages — одноразовые статусы
 * («Скачали» и т.п.).
 */
object SunoDownloads {
    val progress = mutableStateMapOf<String, Float>()
    val cached = mutableStateMapOf<String, Boolean>()
    /**
     * With no subscribers, emitted messages are discarded. With slow subscribers, tryEmit fails
     * once eight messages are buffered.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    internal fun say(m: String) { _messages.tryEmit(m); Notifier.event("Скачивание", m) }
    internal fun show(m: String) { _messages.tryEmit(m) }

    /** Запрос «сохранить файл». */
    data class SaveRequest(val id: String, val title: String) {
        val fileName: String get() {
            // Characters that are illegal in filenames become spaces. A blank result falls back to
            // Suno, and the name is cut to 80 characters before .mp3 is added.
            val base = title.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifBlank { "Suno" }
            return base.take(80) + ".mp3"
        }
    }

    val saveRequest = mutableStateOf<SaveRequest?>(null)
    fun requestSave(id: String, title: String) { saveRequest.value = SaveRequest(id, title) }

    fun refreshCached(context: Context, ids: Collection<String>) {
        for (id in ids) if (AudioCache.has(context, id)) cached[id] = true
    }
}
