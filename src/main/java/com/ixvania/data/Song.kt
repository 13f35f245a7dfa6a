/*
 * Parses song records from a JSON object or array and derives ready, pending and failed flags from
 * the status string.
 */
package com.ixvania.data

import org.json.JSONArray
import org.json.JSONObject

data class Song(
    val id: String,
    val title: String,
    val status: String,
    val audioUrl: String?,
    val imageUrl: String?,
    val tags: String?,
    val lyric: String?,
    val duration: Double?,
    val model: String?,
    val createdAt: String?,
    val type: String?,
    val error: String?,
) {
    /** Готов к воспроизведению. */
    val isReady: Boolean get() = status == "complete" || status == "streaming"
    /**
     * Streaming counts as both ready and pending, so a streaming song is playable while still in
     * progress.
     */
    val isPending: Boolean get() = status == "submitted" || status == "queued" || status == "streaming"
    val isFailed: Boolean get() = status == "error"

    companion object {
        /**
         * Blank titles fall back to a placeholder, blank audio URLs become null, and lyric falls
         * back to prompt. Duration accepts a number or a numeric string, so 183.5 or "183.5" give
         * 183.5, while anything else gives null.
         */
        fun from(o: JSONObject) = Song(
            id = o.optString("id"),
            title = o.optStringOrNull("title")?.takeIf { it.isNotBlank() } ?: "Без названия",
            status = o.optString("status", "unknown"),
            audioUrl = o.optStringOrNull("audio_url")?.takeIf { it.isNotBlank() },
            imageUrl = o.optStringOrNull("image_url"),
            tags = o.optStringOrNull("tags"),
            lyric = o.optStringOrNull("lyric") ?: o.optStringOrNull("prompt"),
            duration = o.opt("duration")?.toString()?.toDoubleOrNull(),
            model = o.optStringOrNull("model_name"),
            createdAt = o.optStringOrNull("created_at"),
            type = o.optStringOrNull("type"),
            error = o.optStringOrNull("error_message"),
        )

        /**
         * An empty array gives an empty list, and any element that is not an object throws.
         */
        fun list(a: JSONArray): List<Song> = (0 until a.length()).map { from(a.getJSONObject(it)) }
    }
}
