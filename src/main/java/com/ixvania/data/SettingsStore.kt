/*
 * Persists the server address, API key, model and chosen voice in private SharedPreferences and
 * exposes them as a StateFlow of AppSettings. Both setters write inside an edit block, then reread
 * every key into a fresh AppSettings and assign it to the flow, so collectors and current reflect
 * the saved values. Defaults fill any key that was never written.
 */
package com.ixvania.data

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Сохраняет настройки сервера и API-ключ в SharedPreferences; отдаёт реактивный поток. */
@Singleton
class SettingsStore @Inject constructor(@ApplicationContext context: Context) {

    /**
     * Declared before _state because read() runs during construction and needs it.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    val current: AppSettings get() = _state.value

    private fun read(): AppSettings = AppSettings(
        serverUrl = prefs.getString("server", "http://192.168.0.10:3000").orEmpty(),
        apiKey = prefs.getString("key", "").orEmpty(),
        model = prefs.getString("model", "auto") ?: "auto",
        voiceId = prefs.getString("voice_id", null),
        voiceName = prefs.getString("voice_name", null),
        voiceType = prefs.getString("voice_type", null),
        voiceClipId = prefs.getString("voice_clip", null),
    )

    /** Сохраняет выбранный голос (null — сбросить выбор). */
    fun setVoice(p: Persona?) {
        prefs.edit {
            // Null removes all four voice keys, so read() yields null for each voice field.
            if (p == null) { remove("voice_id"); remove("voice_name"); remove("voice_type"); remove("voice_clip") }
            else {
                putString("voice_id", p.id); putString("voice_name", p.name)
                putString("voice_type", p.type); putString("voice_clip", p.clipId)
            }
        }
        _state.value = read()
    }

    fun update(serverUrl: String? = null, apiKey: String? = null, model: String? = null) {
        prefs.edit {
            if (serverUrl != null) putString("server", serverUrl.trim().trimEnd('/'))
            if (apiKey != null) putString("key", apiKey.trim())
            if (model != null) putString("model", model)
        }
        _state.value = read()
    }
}
