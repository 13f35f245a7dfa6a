/*
 * Describes one generation request and turns it into an org.json object. The custom flag chooses
 * the prompt layout: custom mode sends lyrics, tags and title, and otherwise only the description
 * goes out as the prompt. Optional tuning and persona values add keys only when set.
 */
package com.ixvania.data

import org.json.JSONException
import org.json.JSONObject

data class GenerateRequest(
    val custom: Boolean,
    val description: String = "",
    val lyrics: String = "",
    val tags: String = "",
    val negativeTags: String = "",
    val title: String = "",
    val instrumental: Boolean = false,
    val model: String = "auto",
    val weirdness: Int? = null,
    val styleWeight: Int? = null,
    val audioWeight: Int? = null,
    val vocalGender: String? = null,
    val personaId: String? = null,
    val personaType: String? = null,
    val personaClipId: String? = null,
) {
    /**
     * Builds a new object on each call, and put may throw JSONException.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("model", model)
        put("make_instrumental", instrumental)
        // When custom is false, lyrics, tags, title and negativeTags are ignored even if set.
        if (custom) {
            put("prompt", lyrics); put("tags", tags); put("title", title)
            // Blank negative tags add no key; for example, "  " is skipped.
            if (negativeTags.isNotBlank()) put("negative_tags", negativeTags)
        } else {
            put("prompt", description)
        }
        // A null tuning value leaves its key out entirely rather than writing JSON null.
        weirdness?.let { put("weirdness", it) }
        styleWeight?.let { put("style_weight", it) }
        audioWeight?.let { put("audio_weight", it) }
        vocalGender?.let { put("vocal_gender", it) }
        // Persona fields are only sent together with a non-blank persona id
        personaId?.takeIf { it.isNotBlank() }?.let {
            put("persona_id", it)
            personaType?.let { t -> put("persona_type", t) }
            personaClipId?.let { c -> put("persona_clip_id", c) }
        }
    }
}
