/*
 * Turns JSON strings from the Suno bridge into user-facing error text, an account name, a clip
 * audio link, and Persona and Song lists. Every entry point goes through parse, so null or
 * malformed JSON gives null or an empty list instead of throwing. Only errorOf turns that case
 * into a message.
 */
package com.ixvania.store

import com.ixvania.data.Persona
import com.ixvania.data.Song
import org.json.JSONArray
import org.json.JSONObject

object StoreSunoData {
    /**
     * runCatching absorbs the JSONException from malformed text, so callers only ever see null.
     */
    private fun parse(json: String?): JSONObject? = json?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Понятная первопричина (если мост не даёт данных). */
    fun errorOf(json: String?): String? {
        val o = parse(json) ?: return "Нет ответа от Suno"
        // Any __error value is compared by its toString form, so a numeric 401 matches the "401"
        // branch. A missing key means no error.
        val e = o.opt("__error") ?: return null
        return when (e.toString()) {
            "NO_LOGIN" -> "Войди в свой аккаунт во вкладке «Suno»"
            "NO_PAGE" -> "Открой вкладку «Suno» и дождись загрузки"
            "TIMEOUT" -> "Suno долго не отвечает — попробуй обновить"
            "401", "403" -> "Войди в свой аккаунт во вкладке «Suno»"
            else -> "Suno не ответил ($e)"
        }
    }

    /** Имя аккаунта из моста. */
    fun account(json: String?): String? = parse(json)?.optString("__account")?.takeIf { it.isNotBlank() && it != "null" }

    /** Ссылка на аудио клипа из ответа /api/clip/<id>. */
    fun audioUrl(json: String?): String? = parse(json)?.optString("audio_url")?.takeIf { it.startsWith("http") }

    fun personas(json: String?): List<Persona> {
        val o = parse(json) ?: return emptyList()
        val arr = o.optJSONArray("personas") ?: return emptyList()
        // Trashed personas are dropped before mapping.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { !it.optBoolean("is_trashed") }
            .map { p ->
                val clip = p.optJSONObject("clip")
                // An empty persona_type falls back to vox or persona, depending on is_vox_persona.
                val type = p.optString("persona_type")
                    .ifBlank { if (p.optBoolean("is_vox_persona")) "vox" else "persona" }
                // The image prefers image_s3_id, then the clip's image_url, and becomes null when
                // both are blank. clipId and tags stay null when there is no clip object.
                Persona(
                    id = p.optString("id"),
                    name = p.optString("name"),
                    type = type,
                    clipId = clip?.optString("id"),
                    imageUrl = p.optString("image_s3_id").ifBlank { clip?.optString("image_url") ?: "" }
                        .takeIf { it.isNotBlank() },
                    tags = clip?.optJSONObject("metadata")?.optString("tags")
                )
            }
    }

    fun songs(json: String?): List<Song> {
        val o = parse(json) ?: return emptyList()
        val arr = o.optJSONArray("clips") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { c ->
            val md = c.optJSONObject("metadata") ?: JSONObject()
            // audioUrl is always null here. duration accepts a number or a numeric string: "182.5"
            // gives 182.5, and anything unparseable gives null.
            Song(
                id = c.optString("id"),
                title = c.optString("title").ifBlank { "Без названия" },
                status = c.optString("status"),
                audioUrl = null,
                imageUrl = c.optString("image_url").takeIf { it.isNotBlank() },
                tags = md.optString("tags").takeIf { it.isNotBlank() },
                lyric = md.optString("prompt").takeIf { it.isNotBlank() },
                duration = md.opt("duration")?.toString()?.toDoubleOrNull(),
                model = c.optString("model_name").takeIf { it.isNotBlank() },
                createdAt = c.optString("created_at"),
                type = md.optString("type").takeIf { it.isNotBlank() },
                error = md.optString("error_message").takeIf { it.isNotBlank() }
            )
        }
    }
}
