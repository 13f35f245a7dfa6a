/*
 * Manages recording, importing, previewing and uploading a voice clip, keeping screen state in a
 * StoreRecUi flow while the audio file and its elapsed time come from the recorder's state.
 * Starting, discarding or importing clears clipId, so an earlier upload result is not shown for a
 * new clip. Imports are copied into app storage and handed to the recorder, so preview and upload
 * treat them like recordings. Failures and results reach the screen through message, which
 * consumeMessage clears.
 */
package com.ixvania.store

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvania.audio.Player
import com.ixvania.audio.VoiceRecorder
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class StoreRecordViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    val recorder: VoiceRecorder,
    val player: Player,
) : ViewModel() {

    private val _ui = MutableStateFlow(StoreRecUi())
    val ui = _ui.asStateFlow()

    fun edit(f: (StoreRecUi) -> StoreRecUi) = _ui.update(f)
    
    /**
     * Runs as a coroutine so that start is called only after awaitIdle returns following reset;
     * playback is stopped first.
     */
    fun startRecording() = viewModelScope.launch {
        player.stop()
        _ui.update { it.copy(clipId = null) }
        recorder.reset()
        recorder.awaitIdle()
        recorder.start()
    }
    fun stopRecording() = recorder.stop()
    fun discard() {
        player.stop()
        recorder.reset()
        _ui.update { it.copy(clipId = null) }
    }
    /**
     * Does nothing when the recorder holds no file.
     */
    fun preview() {
        val s = recorder.state.value
        s.file?.let { player.play(it.absolutePath, "Моя запись") }
    }

    /** Импорт аудио по Uri. */
    fun import(uri: Uri) = viewModelScope.launch {
        try {
            val file = withContext(Dispatchers.IO) {
                // Узнаём имя/расширение файла
                val name = context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
                } ?: "import.wav"
                // A name like "Song.MP3" gives "mp3", and a name with no dot gives "wav".
                val ext = name.substringAfterLast('.', "wav").lowercase()
                val dir = File(context.filesDir, "recordings"); dir.mkdirs()
                // The timestamp in the name keeps repeated imports from overwriting each other.
                val out = File(dir, "import_${System.currentTimeMillis()}.$ext")
                // A null stream raises an IllegalStateException, which the catch turns into a
                // message.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                } ?: error("файл недоступен")
                out
            }
            // Длительность: пробуем через MediaMetadataRetriever, при ошибке 0
            val durMs = withContext(Dispatchers.IO) {
                // Any failure, including a non-numeric duration, yields 0.
                runCatching {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(file.absolutePath)
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLong() ?: 0L
                    } finally { runCatching { mmr.release() } }
                }.getOrDefault(0L)
            }
            recorder.useFile(file, durMs)
            // Сбрасываем возможный прошлый результат загрузки
            _ui.update { it.copy(clipId = null) }
        } catch (e: Exception) {
            _ui.update { it.copy(message = "Не удалось открыть файл: ${e.message}") }
        }
    }

    fun upload() {
        val s = recorder.state.value
        val file = s.file ?: return
        // Only a duration from 1 up to MIN_MS - 1 is rejected, so an elapsed time of 0, such as an
        // import with unknown duration, still uploads.
        if (s.elapsedMs in 1 until VoiceRecorder.MIN_MS) {
            _ui.update { it.copy(message = "Запись слишком короткая — нужно минимум 6 секунд") }
            return
        }
        _ui.update { it.copy(uploading = true) }
        // A blank title falls back to the default. The callback sets clipId on success and shows
        // err otherwise.
        SunoWeb.upload(context, file, _ui.value.uploadTitle.ifBlank { "Мой голос" }) { id, err ->
            _ui.update {
                it.copy(uploading = false, clipId = id,
                    message = if (id != null) "Запись загружена в твой Suno ✓" else err)
            }
        }
    }

    fun consumeMessage() = _ui.update { it.copy(message = null) }
    override fun onCleared() { recorder.stop() }
}
