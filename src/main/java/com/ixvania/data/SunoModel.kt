/*
 * Describes a selectable generation model by key and display name, with flags for availability and
 * default choice.
 */
package com.ixvania.data

data class SunoModel(
    val key: String,
    val name: String,
    val canUse: Boolean,
    val isDefault: Boolean,
) {
    /**
     * FALLBACK marks every entry usable and only auto as default; its auto key matches the model
     * default in SettingsStore.
     */
    companion object {
        /** Запасной список моделей. */
        val FALLBACK = listOf(
            SunoModel("auto", "Авто (по аккаунту)", canUse = true, isDefault = true),
            SunoModel("chirp-hawk", "v6", canUse = true, isDefault = false),
            SunoModel("chirp-hawk-wild", "v6-wild", canUse = true, isDefault = false),
            SunoModel("chirp-goose", "v6-mini", canUse = true, isDefault = false),
            SunoModel("chirp-fenix", "v5.5", canUse = true, isDefault = false),
            SunoModel("chirp-crow", "v5", canUse = true, isDefault = false),
            SunoModel("chirp-bluejay", "v4.5+", canUse = true, isDefault = false),
            SunoModel("chirp-auk", "v4.5", canUse = true, isDefault = false),
        )
    }
}
