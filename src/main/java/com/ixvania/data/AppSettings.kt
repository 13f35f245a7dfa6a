/*
 * An immutable settings value: server address, key and model, plus optional voice selection
 * fields.
 */
package com.ixvania.data

data class AppSettings(
    val serverUrl: String,
    val apiKey: String,
    val model: String,
    val voiceId: String? = null,
    val voiceName: String? = null,
    val voiceType: String? = null,
    val voiceClipId: String? = null,
)
