/*
 * Models one voice entry read from a JSON object; the settings store saves it as the selected
 * voice.
 */
package com.ixvania.data

import org.json.JSONObject

data class Persona(
    val id: String,
    val name: String,
    val type: String,
    val clipId: String?,
    val imageUrl: String?,
    val tags: String?,
) {
    companion object {
        /**
         * Missing id or name become empty strings, and type defaults to persona.
         */
        fun from(o: JSONObject) = Persona(
            id = o.optString("id"),
            name = o.optString("name"),
            type = o.optString("type", "persona"),
            clipId = o.optStringOrNull("clip_id"),
            imageUrl = o.optStringOrNull("image_url"),
            tags = o.optStringOrNull("tags"),
        )
    }
}
