/*
 * Renders the settings screen where the user enters a server address and access key, checks the
 * connection, picks the music generation model and reads the setup steps. The view model supplies
 * four flows, collected with lifecycle awareness: stored settings, check results, a busy flag and
 * the model list. Address and key edits stay in local state until the save button hands both to
 * the view model. Step draws one numbered instruction and is used by the setup card.
 */
package com.ixvania.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.ui.components.Hint
import com.ixvania.ui.components.IconBtn
import com.ixvania.ui.components.ModelPicker
import com.ixvania.ui.components.PrimaryButton
import com.ixvania.ui.components.ScreenHeader
import com.ixvania.ui.components.SectionCard
import com.ixvania.ui.components.StatusLine
import com.ixvania.ui.components.StudioField
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall

@Composable
fun SettingsScreen(vm: SettingsViewModel = hiltViewModel()) {
    // s holds the stored settings, and every field and the picker read their values from it.
    val s by vm.settings.state.collectAsStateWithLifecycle()
    val checks by vm.checks.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val models by vm.models.collectAsStateWithLifecycle()

    // Edited values start over whenever the stored value changes
    var url by remember(s.serverUrl) { mutableStateOf(s.serverUrl) }
    var key by remember(s.apiKey) { mutableStateOf(s.apiKey) }

    // The whole screen scrolls vertically, so all cards stay reachable when their combined height
    // exceeds the display.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Настройки", "сервер · модель · подключение")

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The sync icon calls test() with no arguments, so text typed into the fields is not
            // passed to it; only the save button passes the edited values. The icon is disabled
            // while busy is true.
            SectionCard(
                "Сервер",
                trailing = {
                    IconBtn(Icons.Filled.Sync, "Проверить связь", { vm.test() }, enabled = !busy)
                },
            ) {
                StudioField(
                    url, { url = it }, "Адрес сервера",
                    mono = true,
                    keyboardType = KeyboardType.Uri,
                    placeholder = "http://192.168.0.10:3000",
                    singleLine = true,
                )
                StudioField(
                    key, { key = it }, "Ключ доступа (APP_API_KEY)",
                    mono = true, secret = true,
                )
                // The button passes the local url and key. If saving changes the stored values,
                // the remember keys above reset both fields to match. busy drives the loading
                // look.
                PrimaryButton(
                    "Сохранить и проверить",
                    { vm.save(url, key) },
                    Modifier.fillMaxWidth(),
                    loading = busy,
                )
                // The results panel appears only when at least one check exists. Each entry
                // becomes one StatusLine, built from its ok flag and its text.
                if (checks.isNotEmpty()) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp)).background(Studio.bg)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        checks.forEach { StatusLine(it.ok, it.text) }
                    }
                }
            }

            SectionCard("Генерация музыки") {
                // The picker marks s.model as selected. A choice goes straight to setModel, with
                // no save step.
                ModelPicker(models, s.model, { vm.setModel(it) })
                Hint("Этой моделью Suno создаёт музыку, когда в «Продюсере» нажимаешь «Отправить в Suno».")
            }

            // Steps 2 and 3 pass null for the parts they lack, so Step draws no code box or hint
            // for them.
            SectionCard(
                "Как подключить",
                content = {
                    Step(
                        1, "Сгенерируй ключ доступа и задай его на сервере:",
                        "APP_API_KEY=придумай-длинную-строку",
                        "В докере: добавь APP_API_KEY в env сервиса и перезапусти.",
                    )
                    Step(2, "Узнай адрес сервера", "http://<ip-устройства>:3000", null)
                    Step(3, "Вставь адрес и ключ выше — и нажми «Сохранить и проверить».", null, null)
                },
            )

            // Inside the Column scope, align centers this label horizontally.
            Text(
                "suno v2 · 3.0 · store",
                style = monoSmall, color = Studio.faint,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 12.dp),
            )
        }
    }
}

/**
 * Draws one instruction row: a zero-padded number, then the text, an optional code box and an
 * optional hint. A null code or note skips that row.
 */
@Composable
internal fun Step(n: Int, text: String, code: String?, note: String?) {
    Row {
        // %02d pads to two digits, so 1 shows as 01 and 12 stays 12. The fixed 28dp width lines up
        // the text column across all steps.
        Text(
            "%02d".format(n),
            style = monoSmall, color = Studio.accent,
            modifier = Modifier.width(28.dp).padding(top = 2.dp),
        )
        // weight(1f) gives the column all the row width left after the number, so long text wraps
        // instead of overflowing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = Studio.text2)
            code?.let {
                Text(
                    it,
                    style = monoSmall.copy(fontSize = 12.5.sp), color = Studio.text,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Studio.bg)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            note?.let { Hint(it) }
        }
    }
}
