/*
 * Drives a voice screen where the user records or imports an audio clip, uploads it to get a clip
 * id, and then starts a cover or extend generation from that clip. All screen state lives in one
 * VoiceUi flow: each action copies it with new fields, and a user-facing message stays set until
 * consumeMessage clears it. The steps must run in order: recording or import, then upload (which
 * sets clipId), then create (which needs clipId). A new recording, import or discard clears clipId
 * so a stale upload is never reused. Personas are loaded on their own, by merging the web and REST
 * sources.
 */
package com.ixvania.ui.voice

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvania.audio.Player
import com.ixvania.audio.VoiceRecorder
import com.ixvania.data.ApiClient
import com.ixvania.data.GenerateRequest
import com.ixvania.data.Persona
import com.ixvania.data.SettingsStore
import com.ixvania.data.SongRepository
import com.ixvania.notify.Notifier
import com.ixvania.store.SunoWeb
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class VoiceViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    val recorder: VoiceRecorder,
    val player: Player,
    private val api: ApiClient,
    private val repo: SongRepository,
    val settings: SettingsStore,
) : ViewModel() {

    /**
     * The selected model starts from the stored settings; the list of available models is filled
     * in later by init.
     */
    private val _ui = MutableStateFlow(VoiceUi(model = settings.current.model))
    val ui = _ui.asStateFlow()

    /**
     * A null value means the persona list is loading or not loaded yet, which is different from an
     * empty list.
     */
    private val _personas = MutableStateFlow<List<Persona>?>(null)
    val personas = _personas.asStateFlow()
    private val _personasError = MutableStateFlow<String?>(null)
    val personasError = _personasError.asStateFlow()

    init {
        viewModelScope.launch {
            // A failure to fetch the models is ignored, so the models field keeps its default
            // value.
            runCatching { api.models() }.onSuccess { m -> _ui.update { it.copy(models = m) } }
        }
        loadPersonas()
    }

    /** Личные голоса — из веб-API (/api/persona/get-personas/) и из REST, без повторов по id. */
    fun loadPersonas() = viewModelScope.launch {
        _personasError.value = null
        // Only an empty or missing list goes back to the loading state, so a list already on
        // screen stays visible while it refreshes.
        if (_personas.value.isNullOrEmpty()) _personas.value = null
        val web = webPersonas()
        val rest = runCatching { api.personas() }
        // Web entries come first, so when both sources return the same id, distinctBy keeps the
        // web version.
        _personas.value = (web + rest.getOrElse { emptyList() }).distinctBy { it.id }
        // An error is shown only when the merged list is empty; if REST succeeded but returned
        // nothing, the message is null.
        if (_personas.value.isNullOrEmpty()) _personasError.value = rest.exceptionOrNull()?.message
    }

    /**
     * Wraps the callback-based SunoWeb.api call in a suspend function; any parse failure gives an
     * empty list instead of an exception.
     */
    private suspend fun webPersonas(): List<Persona> = suspendCancellableCoroutine { cont ->
        SunoWeb.api(context, "/api/persona/get-personas/?page=1") { json ->
            val list = runCatching {
                val root = org.json.JSONObject(json ?: "{}")
                // A response that carries an "__error" key is treated as no personas rather than
                // as a failure.
                if (root.has("__error")) return@runCatching emptyList<Persona>()
                val arr = root.optJSONArray("personas") ?: org.json.JSONArray()
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .filter { !it.optBoolean("is_trashed") }
                    .map { o ->
                        val clip = o.optJSONObject("clip")
                        val id = o.optString("id")
                        Persona(
                            id = id,
                            name = o.optString("name"),
                            type = o.optString("persona_type").ifBlank { if (o.optBoolean("is_vox_persona")) "vox" else "persona" },
                            clipId = o.optString("root_clip_id").ifBlank { clip?.optString("id").orEmpty() }.ifBlank { null },
                            imageUrl = o.optString("image_s3_id").ifBlank { clip?.optString("image_url").orEmpty() }.ifBlank { null },
                            tags = clip?.optJSONObject("metadata")?.optString("tags"),
                        )
                    }
            }.getOrElse { emptyList() }
            // The guard resumes only a coroutine that is still active, so a callback that arrives
            // after cancellation is dropped.
            if (cont.isActive) cont.resume(list)
        }
    }

    /** Выбрать голос для Продюсера (null = без голоса). */
    fun chooseVoice(p: Persona?) {
        settings.setVoice(p)
        _ui.update {
            it.copy(
                message = if (p == null) "Генерация без своего голоса"
                else "Голос «${p.name}» будет использоваться в Продюсере"
            )
        }
    }

    /**
     * The transform runs inside update, so the change is applied atomically against concurrent
     * copies.
     */
    fun edit(f: (VoiceUi) -> VoiceUi) = _ui.update(f)

    fun startRecording() = viewModelScope.launch {
        player.stop()
        _ui.update { it.copy(clipId = null) }
        recorder.reset()
        // Reset and awaitIdle must finish before start; otherwise start could run while the
        // recorder is still busy.
        recorder.awaitIdle()   // дождаться, пока рекордер освободится
        recorder.start()
    }

    /** Остановить запись (кнопка «Стоп»). */
    fun stopRecording() = recorder.stop()

    /** Сбросить текущую запись, чтобы начать новую. */
    fun discard() { player.stop(); recorder.reset(); _ui.update { it.copy(clipId = null) } }

    fun preview() {
        recorder.state.value.file?.let { player.play(it.absolutePath, "Моя запись") }
    }

    /** Импортировать готовый аудиофайл вместо записи. */
    fun import(uri: Uri) = viewModelScope.launch {
        try {
            val file = kotlinx.coroutines.withContext(Dispatchers.IO) {
                val cr = context.contentResolver
                val name = cr.query(uri, null, null, null, null)?.use { c ->
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && i >= 0) c.getString(i) else null
                } ?: "import.wav"
                // Takes the extension after the last dot, with "wav" when there is no dot:
                // "Take.M4A" gives "m4a", and "voice" gives "wav".
                val ext = name.substringAfterLast('.', "wav").lowercase()
                val dir = File(context.filesDir, "recordings").apply { mkdirs() }
                // The timestamp in the name keeps repeated imports from overwriting each other.
                val out = File(dir, "import_${System.currentTimeMillis()}.$ext")
                // If no stream can be opened, error() throws, and the catch block below turns that
                // into a UI message.
                cr.openInputStream(uri)?.use { ins -> out.outputStream().use { ins.copyTo(it) } }
                    ?: error("файл недоступен")
                out
            }
            val dur = kotlinx.coroutines.withContext(Dispatchers.IO) {
                runCatching {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(file.absolutePath)
                        // The duration metadata is a millisecond string; if it is missing, or if
                        // reading it fails in any way, the duration is 0.
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
                    } finally { runCatching { mmr.release() } }
                }.getOrElse { 0L }
            }
            recorder.useFile(file, dur)
            // The imported audio has not been uploaded yet, so any earlier clipId is cleared.
            _ui.update { it.copy(clipId = null) }
        } catch (e: Exception) {
            _ui.update { it.copy(message = "Не удалось открыть файл: ${e.message}") }
        }
    }

    fun upload() = viewModelScope.launch {
        val state = recorder.state.value
        val file = state.file ?: return@launch
        val durMs = state.elapsedMs
        // Only durations from 1 ms up to MIN_MS are rejected; an elapsed time of 0 is outside that
        // range, so the upload goes ahead.
        if (durMs in 1 until VoiceRecorder.MIN_MS) {
            _ui.update { it.copy(message = "Запись слишком короткая — нужно минимум 6 секунд") }
            return@launch
        }
        _ui.update { it.copy(uploading = true) }
        val title = _ui.value.uploadTitle.ifBlank { "Мой голос" }
        // The progress notification is cancelled in the finally block whether the upload succeeds
        // or fails.
        Notifier.progress("upload","Загружаю запись в Suno","«$title»", null)
        try {
            val id = api.uploadAudio(file, title)
            _ui.update { it.copy(clipId = id, uploading = false, message = "Загружено в Suno ✓") }
        } catch (e: Exception) {
            _ui.update { it.copy(uploading = false, message = e.message) }
        } finally {
            Notifier.cancel("upload")
        }
    }

    fun create(onDone: () -> Unit) = viewModelScope.launch {
        val s = _ui.value
        // Nothing happens until upload has produced a clipId.
        val clip = s.clipId ?: return@launch
        _ui.update { it.copy(busy = true) }
        try {
            val req = GenerateRequest(
                custom = true,
                // The song is sung: the lyrics and the user's voice stay in it.
                instrumental = false,
                lyrics = s.lyrics,
                tags = s.tags,
                title = s.title,
                model = s.model,
                audioWeight = s.audioWeight,
            )
            val clips = when (s.mode) {
                VoiceMode.COVER -> api.cover(clip, req)
                // Extension starts at the recorded length converted to seconds, so 7500 ms gives
                // 7.5.
                VoiceMode.EXTEND -> api.extend(clip, recorder.state.value.elapsedMs / 1000.0, req)
            }
            repo.addNew(clips)
            _ui.update { it.copy(busy = false, message = "Генерация запущена — смотри в Библиотеке") }
            // The callback runs only after the clips have been added to the repository, never
            // after a failure.
            onDone()
        } catch (e: Exception) {
            _ui.update { it.copy(busy = false, message = e.message) }
        }
    }

    fun consumeMessage() = _ui.update { it.copy(message = null) }

    override fun onCleared() {
        // Stops any recording in progress when the ViewModel is destroyed, because viewModelScope
        // cancellation does not stop the recorder.
        recorder.stop()
    }
}
