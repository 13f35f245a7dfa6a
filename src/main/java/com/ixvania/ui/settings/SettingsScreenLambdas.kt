/*
 * Holds composable content listing four numbered setup steps: log in to the backend, start it,
 * reach it over shared Wi-Fi, and enter an optional key.
 */
package com.ixvania.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Runs inside a ColumnScope, so callers place it in a Column; step 4 passes null for both trailing
 * arguments.
 */
val stepsLambda: @Composable ColumnScope.() -> Unit = {
    Step(1, "На компьютере в папке backend:",
        "npm install && npm run login",
        "— войди в Suno в открывшемся браузере.")
    Step(2, "Запусти сервер:",
        "npm run dev",
        "— он поднимется на порту 3000.")
    Step(3, "Телефон и компьютер — в одной Wi-Fi сети. Адрес:",
        "http://<IP компьютера>:3000",
        "IP на Mac: Системные настройки → Wi-Fi → Подробнее.")
    Step(4, "Если задал APP_API_KEY в .env — впиши его в поле выше.", null, null)
}
