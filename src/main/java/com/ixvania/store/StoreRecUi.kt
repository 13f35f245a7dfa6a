package com.ixvania.store

/** Voice recorder mode and upload card state. */
data class StoreRecUi(
    val uploadTitle: String = "Мой голос",
    val uploading: Boolean = false,
    val clipId: String? = null,
    val mode: Int = 0,
    val style: String = "",
    val message: String? = null,
)
