/*
 * Renders the song creation form as a scrolling column whose every control reads from the view
 * model's single UI state and writes back through that model. Edits go through vm.edit with a
 * lambda that returns a copy of the state with one field changed, so the form holds no local state
 * of its own. The auto/custom mode and the instrumental switch decide which text fields and vocal
 * options appear. Lyrics generation, model choice and the final create call are delegated to the
 * view model, and any message it sets is shown once in the caller's snackbar.
 */
package com.ixvania.ui.create

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.ui.components.GradientButton
import com.ixvania.ui.components.ModelPicker
import com.ixvania.ui.components.SectionCard
import com.ixvania.ui.components.SliderRow
import com.ixvania.ui.components.VocalGenderRow

/**
 * The snackbar host is owned by the caller, and onCreated is handed to the view model rather than
 * called here.
 */
@Composable
fun CreateScreen(
    snackbar: SnackbarHostState,
    onCreated: () -> Unit,
    vm: CreateViewModel = hiltViewModel(),
) {
    // Collecting with the lifecycle stops state updates while the screen is not at least started.
    val ui by vm.ui.collectAsStateWithLifecycle()

    // Keyed on the message, so a new message cancels the running effect and starts another.
    // showSnackbar suspends until the snackbar is dismissed, so consumeMessage runs only
    // afterwards. Clearing the message to null restarts the effect, which then does nothing.
    LaunchedEffect(ui.message) {
        ui.message?.let { snackbar.showSnackbar(it); vm.consumeMessage() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Создать песню", style = MaterialTheme.typography.headlineSmall)

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape takes the item's index and the total count of two, which gives the outer
            // corners to the left and right buttons.
            SegmentedButton(!ui.custom, { vm.edit { it.copy(custom = false) } },
                SegmentedButtonDefaults.itemShape(0, 2)) { Text("Авто") }
            SegmentedButton(ui.custom, { vm.edit { it.copy(custom = true) } },
                SegmentedButtonDefaults.itemShape(1, 2)) { Text("Свой текст") }
        }

        ModelPicker(ui.models, ui.model, vm::setModel)

        // Auto mode needs only a free description. Custom mode swaps it for title, tags, excluded
        // tags and, unless instrumental, lyrics.
        if (!ui.custom) {
            OutlinedTextField(
                ui.description, { v -> vm.edit { it.copy(description = v) } },
                Modifier.fillMaxWidth(), label = { Text("Описание") },
                placeholder = { Text("О чём песня") }, minLines = 3,
            )
        } else {
            OutlinedTextField(
                ui.title, { v -> vm.edit { it.copy(title = v) } },
                Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true,
            )
            OutlinedTextField(
                ui.tags, { v -> vm.edit { it.copy(tags = v) } },
                Modifier.fillMaxWidth(), label = { Text("Теги") }, minLines = 2,
            )
            OutlinedTextField(
                ui.negativeTags, { v -> vm.edit { it.copy(negativeTags = v) } },
                Modifier.fillMaxWidth(), label = { Text("Не хочу") }, singleLine = true,
            )
            // Turning instrumental on hides the lyrics field but leaves the lyrics value in state,
            // because that edit copies only the instrumental flag.
            if (!ui.instrumental) {
                OutlinedTextField(
                    ui.lyrics, { v -> vm.edit { it.copy(lyrics = v) } },
                    Modifier.fillMaxWidth(), label = { Text("Текст песни") }, minLines = 8,
                )
                // Disabled while lyricsBusy is set, so repeated taps cannot start overlapping
                // lyric requests.
                OutlinedButton(onClick = { vm.writeLyrics() }, enabled = !ui.lyricsBusy) {
                    Icon(Icons.Filled.AutoAwesome, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (ui.lyricsBusy) "Пишу текст…" else "Сгенерировать текст по названию")
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch sits outside the mode branch, so it applies in both modes. It also hides
            // the vocal gender row below.
            Switch(ui.instrumental, { v -> vm.edit { it.copy(instrumental = v) } })
            Spacer(Modifier.width(10.dp))
            Text("Инструментал (без вокала)")
        }

        // The flip reads it.advanced from the state handed to edit, not the ui value captured at
        // composition.
        TextButton(
            onClick = { vm.edit { it.copy(advanced = !it.advanced) } },
        ) { Text(if (ui.advanced) "Скрыть расширенные настройки" else "Расширенные настройки (v4.5+)") }

        // Hiding the section keeps its values in state. It only removes the controls.
        AnimatedVisibility(ui.advanced) {
            SectionCard {
                SliderRow("Weirdness", "Чем выше — тем неожиданнее результат", ui.weirdness,
                    { v -> vm.edit { it.copy(weirdness = v) } })
                SliderRow("Style influence", "Насколько строго следовать стилю", ui.styleWeight,
                    { v -> vm.edit { it.copy(styleWeight = v) } })
                if (!ui.instrumental) {
                    VocalGenderRow(ui.vocalGender, { v -> vm.edit { it.copy(vocalGender = v) } })
                }
                OutlinedTextField(
                    ui.personaId, { v -> vm.edit { it.copy(personaId = v) } },
                    Modifier.fillMaxWidth(), label = { Text("Persona ID") }, singleLine = true,
                )
            }
        }

        // While busy the button shows its loading state. The view model decides when onCreated is
        // called.
        GradientButton(
            "Создать",
            onClick = { vm.create(onCreated) },
            modifier = Modifier.fillMaxWidth(),
            loading = ui.busy,
        )
        // Extra space after the last control so the button is not flush with the bottom edge of
        // the scrolled content.
        Spacer(Modifier.height(16.dp))
    }
}
