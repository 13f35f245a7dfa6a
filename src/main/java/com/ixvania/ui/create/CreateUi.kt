/*
 * Holds the create screen's inputs, option flags and busy and message state as one immutable
 * value; a data class copy() gives each new state and keeps unchanged fields.
 */
package com.ixvania.ui.create

import com.ixvania.data.SunoModel

/**
 * A default instance is a blank form: model "auto", weirdness and styleWeight at 50, null
 * vocalGender and message, models from SunoModel.FALLBACK.
 */
data class CreateUi(
    val custom: Boolean = false,
    val description: String = "",
    val lyrics: String = "",
    val tags: String = "",
    val negativeTags: String = "",
    val title: String = "",
    val instrumental: Boolean = false,
    val model: String = "auto",
    val models: List<SunoModel> = SunoModel.FALLBACK,
    val advanced: Boolean = false,
    val weirdness: Int = 50,
    val styleWeight: Int = 50,
    val vocalGender: String? = null,
    val personaId: String = "",
    val busy: Boolean = false,
    val lyricsBusy: Boolean = false,
    val message: String? = null,
)
