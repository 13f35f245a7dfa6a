/*
 * Draws the voice-recording section and drives it from three lifecycle-aware state flows: the
 * screen's own state, the recorder state and the player state. Recording starts at once if
 * microphone access is already granted; otherwise a runtime permission request runs first. An
 * audio file can be picked with the system content picker instead of recording. Once a finished
 * file exists and no clip id is set, an upload card appears. After a clip id arrives, a third card
 * builds a create-page address from that id, the chosen mode and the style, and hands it to
 * onOpenSuno.
 */
package com.ixvania.store

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.ui.components.Hint
import com.ixvania.ui.components.PrimaryButton
import com.ixvania.ui.components.PulseDot
import com.ixvania.ui.components.RoundIconButton
import com.ixvania.ui.components.SectionCard
import com.ixvania.ui.components.SegmentedTabs
import com.ixvania.ui.components.StudioField
import com.ixvania.ui.components.TextAction
import com.ixvania.ui.components.formatTime
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.mono
import com.ixvania.ui.theme.monoSmall
import com.ixvania.ui.voice.RecordButton
import com.ixvania.ui.voice.Waveform

@Composable
fun StoreRecordSection(
    snackbar: SnackbarHostState,
    onOpenSuno: (String) -> Unit,
    vm: StoreRecordViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so these values stop updating while the screen is in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val rec by vm.recorder.state.collectAsStateWithLifecycle()
    val player by vm.player.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Keyed on the message text, so the effect restarts whenever it changes. consumeMessage runs
    // only after showSnackbar returns, when the snackbar has been dismissed or has timed out.
    // Clearing the message lets the same text be shown again later.
    LaunchedEffect(ui.message) { ui.message?.let { snackbar.showSnackbar(it); vm.consumeMessage() } }
    // Recorder errors are shown but never cleared here, so the same error text repeated without
    // the key changing is shown only once.
    LaunchedEffect(rec.error) { rec.error?.let { snackbar.showSnackbar(it) } }

    // On denial, no recording starts. The message is written into state, and the message effect
    // above then shows it as a snackbar.
    val requestPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) vm.startRecording()
        else vm.edit { it.copy(message = "Без доступа к микрофону записать голос не получится") }
    }
    // GetContent yields null when the user backs out of the picker, so import runs only for a real
    // choice. The MIME filter is passed at launch below.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.import(uri)
    }

    // Запись сразу, если доступ к микрофону уже есть, иначе — запрос разрешения
    fun record(
        ctx: Context,
        vm: StoreRecordViewModel,
        permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    ) {
        // The check runs at click time, not at composition time, so access revoked in system
        // settings between renders still leads to a new request.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            vm.startRecording()
        } else {
            permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    SectionCard(title = "Запись голоса") {
        // Крупный таймер
        Row(verticalAlignment = Alignment.Bottom) {
            // The large timer is formatted from elapsedMs and dims whenever recording is off.
            Text(
                formatTime(rec.elapsedMs), fontFamily = mono, fontSize = 40.sp,
                color = if (rec.recording) Studio.text else Studio.text2,
                modifier = Modifier.weight(1f),
            )
            Text(
                when {
                    rec.recording -> "● запись"
                    rec.file != null -> "записано"
                    else -> "готов к записи"
                }.uppercase(),
                style = monoSmall,
                color = if (rec.recording) Studio.rec else Studio.faint,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }

        Waveform(
            levels = rec.levels, active = rec.recording, recorded = rec.file != null,
            modifier = Modifier.fillMaxWidth().height(72.dp),
        )

        // The comparison is strictly greater than. Exactly 60 000 ms still gets the normal hint;
        // 60 001 ms switches to the warning.
        if (rec.elapsedMs > 60_000L) {
            Hint("Больше 60 с — на бесплатном тарифе Suno не примет", color = Studio.warn)
        } else {
            Hint("6–60 секунд. Спой, напой мелодию или прочитай текст — Suno сделает из этого песню.")
        }

        // Ряд: удалить · запись · прослушать
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // True only for a finished take: a file exists and recording has stopped. Both side
            // slots depend on it.
            val hasRec = rec.file != null && !rec.recording
            // The slot keeps its 48 dp size and only turns transparent. This keeps the record
            // button centred in the SpaceEvenly row, and no button is composed when the slot is
            // hidden.
            Box(Modifier.size(48.dp).alpha(if (hasRec) 1f else 0f), contentAlignment = Alignment.TopStart) {
                if (hasRec) RoundIconButton(
                    Icons.Filled.DeleteOutline, "Удалить запись",
                    onClick = { vm.discard() },
                )
            }
            // One button toggles both ways. While recording it stops; otherwise it goes through
            // the permission-checked start above.
            RecordButton(
                recording = rec.recording,
                onClick = {
                    if (rec.recording) vm.stopRecording() else record(ctx, vm, requestPerm)
                },
            )
            Box(Modifier.size(48.dp).alpha(if (hasRec) 1f else 0f), contentAlignment = Alignment.TopStart) {
                if (hasRec) {
                    // The pause icon appears only if the player's source path equals this file's
                    // absolute path and the player is playing. Any other playing source shows the
                    // play icon.
                    val playing = player.source == rec.file?.absolutePath && player.playing
                    RoundIconButton(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        "Прослушать",
                        onClick = { vm.preview() },
                    )
                }
            }
        }

        TextAction(
            text = "или выбрать аудиофайл с телефона",
            onClick = { importLauncher.launch("audio/*") },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }

    // Загрузка записи в Suno
    if (rec.file != null && !rec.recording && ui.clipId == null) {
        // Shown only for a finished take with no clip id yet. Once clipId is set, this card
        // disappears and the clip card below takes its place.
        SectionCard(title = "Загрузить в Suno") {
            StudioField(
                value = ui.uploadTitle,
                onValueChange = { v -> vm.edit { it.copy(uploadTitle = v) } },
                label = "Название записи",
                singleLine = true,
            )
            PrimaryButton(
                text = "Загрузить в мой Suno",
                onClick = { vm.upload() },
                icon = Icons.Filled.CloudUpload,
                loading = ui.uploading,
                modifier = Modifier.fillMaxWidth(),
            )
            // While uploading, the button shows its loading state and a pulsing line explains the
            // wait; otherwise a hint about signing in is shown.
            if (ui.uploading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PulseDot()
                    Spacer(Modifier.width(8.dp))
                    Hint("Загружаю и жду обработки на стороне Suno (обычно 10–40 с)…")
                }
            } else {
                Hint("Нужен вход в Suno во вкладке «Suno». Запись появится в твоей библиотеке Suno.")
            }
        }
    }

    // Работа с загруженным клипом
    val clip = ui.clipId
    // clipId is copied into a local val so the null check smart-casts and the click lambda can use
    // it without further checks.
    if (clip != null) {
        SectionCard(title = "Что сделать с записью") {
            Text("clip $clip", style = monoSmall, color = Studio.faint, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // The selected index matches list order: 0 is the cover-style song, 1 is the
            // continuation.
            SegmentedTabs(
                tabs = listOf("Песня из голоса", "Продолжить"),
                selected = ui.mode,
                onSelect = { m -> vm.edit { it.copy(mode = m) } },
            )
            Hint(
                if (ui.mode == 0) "Suno сохранит мелодию и подачу и сделает полноценную аранжировку в выбранном стиле."
                else "Suno продолжит твою запись: допоёт дальше с новым текстом."
            )
            // Only mode 0 shows the style field, because only the cover address carries a style. A
            // null or blank style adds no style parameter. Otherwise the style is URL-encoded, so
            // "lo-fi jazz" is sent as "lo-fi%20jazz". In mode 1 any typed style is ignored.
            if (ui.mode == 0) {
                StudioField(
                    value = ui.style,
                    onValueChange = { v -> vm.edit { it.copy(style = v) } },
                    label = "Стиль: жанр, инструменты, настроение",
                    minLines = 2,
                )
            }
            // Открывает страницу создания Suno для клипа: кавер в выбранном стиле или продолжение
            PrimaryButton(
                text = "Открыть в Suno",
                onClick = {
                    val styleQ = ui.style?.let { if (it.isBlank()) "" else "&style=${Uri.encode(it)}" }.orEmpty()
                    val url = if (ui.mode == 0)
                        "https://suno.com/create?remix_clip=$clip&remix_type=cover$styleQ"
                    else
                        "https://suno.com/create?remix_clip=$clip&remix_type=extend"
                    onOpenSuno(url)
                },
                icon = Icons.Filled.AutoAwesome,
                modifier = Modifier.fillMaxWidth(),
            )
            // The address is only handed to onOpenSuno; nothing is submitted from here, and the
            // user finishes on the opened page.
            Hint("Откроется страница создания с твоей записью — проверь поля и нажми Create.")
        }
    }
}
