/*
 * Checks a producer payload, sends one generation request and stores the returned songs. The
 * outcome goes two ways: once to the caller's onResult and as text in the message flow. A busy
 * flag rejects new sends while a request runs. A captcha error passes the untouched payload to
 * onCaptcha instead.
 */
package com.ixvania.ui.producer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvania.data.ApiClient
import com.ixvania.data.ApiException
import com.ixvania.data.GenerateRequest
import com.ixvania.data.SettingsStore
import com.ixvania.data.SongRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fallback text for exceptions that have no message.
 */
private const val ERROR = "Ошибка"

@HiltViewModel
class ProducerViewModel @Inject constructor(
    private val api: ApiClient,
    private val repo: SongRepository,
    private val settings: SettingsStore,
) : ViewModel() {
    /**
     * Status text for the UI; it stays until consume() sets it back to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Bumps on each successful send. */
    private val _sent = MutableStateFlow(0)
    val sent: StateFlow<Int> = _sent.asStateFlow()

    /** Invoked with the original payload when the Suno submit asks for a captcha. */
    var onCaptcha: ((String) -> Unit)? = null

    /**
     * Set before launch and cleared in finally, so a second tap during a request is refused at
     * once.
     */
    private var busy = false

    /** Parses the producer payload and submits a generation request. */
    fun sendToSuno(json: String, onResult: (Boolean, String) -> Unit) {
        if (busy) { onResult(false, "Уже отправляю, подожди…"); return }
        // Malformed JSON becomes null here and is reported as a failure without launching.
        val p = runCatching { JSONObject(json) }.getOrNull()
            ?: return onResult(false, "Пустой промпт")
        val lyrics = p.optString("lyrics")
        val style = p.optString("style")
        // Only both blank is refused; blank lyrics alone is allowed and sends instrumental = true.
        if (lyrics.isBlank() && style.isBlank()) return onResult(false, "Сначала сгенерируй текст и стиль")
        // "male"→"m", "female"→"f"; any other value or a missing key gives null.
        val gender = when (p.optString("vocalGender")) { "male" -> "m"; "female" -> "f"; else -> null }
        busy = true
        viewModelScope.launch {
            try {
                // Tags are cut to 1000 chars and the title to 80, so a 95-char title sends only
                // its first 80.
                val songs = api.generate(
                    GenerateRequest(
                        custom = true,
                        lyrics = lyrics,
                        tags = style.take(1000),
                        negativeTags = p.optString("exclude"),
                        title = p.optString("title").take(80),
                        instrumental = lyrics.isBlank(),
                        model = settings.current.model,
                        vocalGender = gender,
                        personaId = settings.current.voiceId,
                        personaType = settings.current.voiceType,
                        personaClipId = settings.current.voiceClipId,
                    ),
                )
                repo.addNew(songs)
                // A null voiceName leaves the text without a voice suffix.
                val vn = settings.current.voiceName?.let { " голосом «$it»" }.orEmpty()
                _message.value = "Отправлено в Suno$vn: ${songs.size} трека генерируются — смотри в Библиотеке"
                // The counter changes even when the message text repeats, so observers see every
                // send.
                _sent.value++
                onResult(true, "Отправлено в Suno ✓")
            } catch (e: ApiException) {
                // Captcha required: hand the original payload to onCaptcha.
                if (e.code == "CAPTCHA_REQUIRED" && onCaptcha != null) {
                    onCaptcha?.invoke(json)
                    _message.value = "Suno попросил капчу — открыл Suno с заполненными полями, нажми Create"
                    onResult(true, "Открываю Suno — нажми Create")
                } else {
                    // A null message clears the status, while onResult still gets ERROR.
                    _message.value = e.message
                    onResult(false, e.message ?: ERROR)
                }
            } catch (e: Exception) {
                _message.value = e.message
                onResult(false, e.message ?: ERROR)
            } finally {
                // Runs on success and on every error, so the next send is allowed.
                busy = false
            }
        }
    }

    fun consume() { _message.value = null }
}
