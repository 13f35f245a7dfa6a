/*
 * Defines two recording modes, each with a button label and a user-facing hint.
 */
package com.ixvania.ui.voice

/** Что делать с записью. */
enum class VoiceMode(val label: String, val hint: String) {
    /**
     * This is the default mode in VoiceUi.
     */
    COVER(
        label = "Песня из голоса",
        hint = "Suno сохранит мелодию и подачу и сделает полноценную аранжировку в выбранном стиле",
    ),
    EXTEND(
        label = "Продолжить",
        hint = "Suno продолжит твою запись: допоёт дальше с новым текстом",
    ),
}
