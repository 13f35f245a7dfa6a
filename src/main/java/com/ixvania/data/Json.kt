package com.ixvania.data

import org.json.JSONObject

/** Returns the string value of [key], or null when the key is missing or holds JSON null. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
