/*
 * Lets the user pick a default Suno voice, record or import a voice sample, upload it to Suno, and
 * then turn the uploaded clip into a song. VoiceScreen collects the view model's UI, recorder,
 * player, persona and settings flows and draws them. Every tap goes back through vm calls or
 * vm.edit copies of the UI state. The cards appear in a set order: the recording card is always
 * shown, the upload card only while a finished recording has no clipId, and the song card only
 * once clipId is set. RecordButton, Waveform, VoiceChip and VoiceSkeleton are drawing helpers that
 * hold no state of their own.
 */
package com.ixvania.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.ixvania.ui.components.ErrorPanel
import com.ixvania.ui.components.Hint
import com.ixvania.ui.components.IconBtn
import com.ixvania.ui.components.ModelPicker
import com.ixvania.ui.components.PrimaryButton
import com.ixvania.ui.components.PulseDot
import com.ixvania.ui.components.RoundIconButton
import com.ixvania.ui.components.ScreenHeader
import com.ixvania.ui.components.SectionCard
import com.ixvania.ui.components.SegmentedTabs
import com.ixvania.ui.components.SliderRow
import com.ixvania.ui.components.StudioField
import com.ixvania.ui.components.TextAction
import com.ixvania.ui.components.formatTime
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall
import com.ixvania.ui.theme.mono

/**
 * onCreated is handed to vm.create and is not called here. onOpenSuno gets the voice-creation URL
 * and does nothing by default.
 */
@Composable
fun VoiceScreen(
    snackbar: SnackbarHostState,
    onCreated: () -> Unit,
    onOpenSuno: (String) -> Unit = {},
    vm: VoiceViewModel = hiltViewModel(),
) {
    // All six flows are collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen is below STARTED and resumes afterwards.
    val state by vm.ui.collectAsStateWithLifecycle()
    val rec by vm.recorder.state.collectAsStateWithLifecycle()
    val player by vm.player.state.collectAsStateWithLifecycle()
    val personas by vm.personas.collectAsStateWithLifecycle()
    val personasError by vm.personasError.collectAsStateWithLifecycle()
    val settings by vm.settings.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on Unit, so personas load once each time the screen enters composition, not on every
    // recomposition. The refresh icon and the error panel call loadPersonas again by hand.
    LaunchedEffect(Unit) { vm.loadPersonas() }
    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed, and only
    // then is consumeMessage called, which clears the message so the same text can be shown again
    // later.
    LaunchedEffect(state.message) {
        state.message?.let { snackbar.showSnackbar(it); vm.consumeMessage() }
    }
    // The recorder error is never cleared here, so the same error string is not shown twice in a
    // row; the effect only relaunches when the value changes.
    LaunchedEffect(rec.error) { rec.error?.let { snackbar.showSnackbar(it) } }

    // If the permission is granted, recording starts at once. If it is denied, the message goes
    // into UI state, and the message effect above turns it into a snackbar.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startRecording()
        else vm.edit { it.copy(message = "Без доступа к микрофону записать голос не получится") }
    }
    // GetContent returns null when the picker is cancelled, so only a chosen uri reaches import.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { vm.import(it) }
    }

    // без разрешения на микрофон сначала запрашиваем его
    fun record() {
        // The permission is checked on every tap, so the system dialog only appears while
        // RECORD_AUDIO is not granted; otherwise recording starts directly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) vm.startRecording()
        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        ScreenHeader("Голоса", "кто поёт в твоих треках")

        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Голос по умолчанию
            SectionCard(
                "Голос по умолчанию",
                trailing = {
                    IconBtn(Icons.Filled.Refresh, "Обновить голоса", { vm.loadPersonas() })
                },
            ) {
                Hint("Этим голосом Suno будет петь всё, что ты отправляешь из Продюсера.")
                TextAction("+ Создать новый голос в Suno", { onOpenSuno("https://suno.com/create/voice") })
                // Branch order matters. Null means the list is still loading, so four skeletons
                // are shown. An error only replaces the content when no personas are present, so a
                // failed refresh that leaves an earlier list in place keeps showing that list.
                when {
                    personas == null -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        repeat(4) { VoiceSkeleton() }
                    }
                    personasError != null && personas.isNullOrEmpty() ->
                        ErrorPanel("Голоса Suno: $personasError") { vm.loadPersonas() }
                    personas.isNullOrEmpty() ->
                        Hint("Голосов пока нет. Создай голос в Suno (раздел Voices) — он появится здесь.")
                    else -> LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The fixed first chip clears the voice with chooseVoice(null). It shows
                        // as selected when settings.voiceId is null.
                        item(key = "none") {
                            VoiceChip("Без голоса", null, "обычный", settings.voiceId == null) {
                                vm.chooseVoice(null)
                            }
                        }
                        // The branches above already handled null and empty lists, so personas is
                        // non-null here. Each chip is marked selected by comparing its id with
                        // settings.voiceId.
                        items(personas!!, key = { it.id }) { p ->
                            VoiceChip(p.name, p.imageUrl, "мой", settings.voiceId == p.id) {
                                vm.chooseVoice(p)
                            }
                        }
                    }
                }
            }

            // Запись голоса
            SectionCard("Запись") {
                val recording = rec.recording
                // Recording takes priority over a finished file. A second take therefore shows "●
                // запись" even while the previous file still exists.
                val status = when {
                    recording -> "● запись"
                    rec.file != null -> "записано"
                    else -> "готов к записи"
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        formatTime(rec.elapsedMs),
                        modifier = Modifier.weight(1f),
                        fontSize = 40.sp,
                        fontFamily = mono,
                        color = if (recording) Studio.text else Studio.text2,
                    )
                    Text(status.uppercase(), style = monoSmall, color = if (recording) Studio.rec else Studio.faint,
                        modifier = Modifier.padding(bottom = 10.dp))
                }
                Waveform(rec.levels, recording, rec.file != null, Modifier.fillMaxWidth().height(72.dp))
                // The warning switches on above 60 000 ms. For example, 61 000 ms shows the orange
                // warning, while exactly 60 000 ms still shows the normal hint.
                if (rec.elapsedMs > 60_000) Hint("Больше 60 с — на бесплатном тарифе Suno не примет", color = Studio.warn)
                else Hint("6–60 секунд. Спой, напой мелодию или прочитай текст. Лучше в тихой комнате, минус — в наушниках.")

                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // hasFile is false during recording, so delete and play disappear while a new
                    // take runs. The 48dp boxes stay even when transparent, which keeps the record
                    // button centred. The buttons inside are not composed at all, so there is
                    // nothing invisible to tap.
                    val hasFile = rec.file != null && !recording
                    Box(Modifier.size(48.dp).alpha(if (hasFile) 1f else 0f)) {
                        if (hasFile) RoundIconButton(Icons.Filled.DeleteOutline, "Удалить запись", vm::discard)
                    }

                    RecordButton(recording) {
                        // The tap toggles: while recording it stops, otherwise it goes through
                        // record() and the permission check.
                        if (rec.recording) vm.stopRecording()
                        else record()
                    }

                    Box(Modifier.size(48.dp).alpha(if (hasFile) 1f else 0f)) {
                        // Pause is shown only when the player's source path equals this
                        // recording's absolute path and playback is running. Any other source
                        // shows Play. Both icons call vm.preview.
                        if (hasFile) RoundIconButton(
                            if (player.source == rec.file?.absolutePath && player.playing) Icons.Filled.Pause
                            else Icons.Filled.PlayArrow, "Прослушать", vm::preview,
                        )
                    }
                }
                // The picker is limited to audio MIME types. The result arrives in the upload
                // launcher callback.
                TextAction("или выбрать аудиофайл", { upload.launch("audio/*") },
                    Modifier.align(Alignment.CenterHorizontally))
            }

            // Загрузка записи в Suno
            if (rec.file != null && !rec.recording && state.clipId == null) {
                SectionCard("Загрузить в Suno") {
                    StudioField(state.uploadTitle, { v -> vm.edit { it.copy(uploadTitle = v) } },
                        "Название записи", singleLine = true)
                    PrimaryButton("Загрузить", { vm.upload() }, Modifier.fillMaxWidth(),
                        icon = Icons.Filled.CloudUpload, loading = state.uploading)
                    if (state.uploading)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PulseDot(); Spacer(Modifier.width(8.dp))
                            Hint("Загружаю и жду обработки на стороне Suno (обычно 10–40 с)…")
                        }
                }
            }

            // Что сделать с записью
            state.clipId?.let { clipId ->
                SectionCard("Что сделать с записью") {
                    // The clip id is shown on one line and truncated with an ellipsis if it is
                    // long.
                    Text("clip $clipId", style = monoSmall, color = Studio.faint, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    // Tabs pass back an index, and it is mapped with VoiceMode.entries[m]. This
                    // works only because the labels are listed in entries order and the selected
                    // tab is given as state.mode.ordinal.
                    SegmentedTabs(VoiceMode.entries.map { it.label }, state.mode.ordinal, { m -> vm.edit { it.copy(mode = VoiceMode.entries[m]) } })
                    Hint(state.mode.hint)

                    ModelPicker(state.models, state.model, { k -> vm.edit { it.copy(model = k) } })

                    StudioField(state.tags, { v -> vm.edit { it.copy(tags = v) } },
                        "Стиль: жанр, инструменты, настроение", minLines = 2)
                    StudioField(state.title, { v -> vm.edit { it.copy(title = v) } },
                        "Название песни", singleLine = true)
                    StudioField(state.lyrics, { v -> vm.edit { it.copy(lyrics = v) } },
                        if (state.mode == VoiceMode.COVER) "Текст (необязательно)" else "Текст продолжения", minLines = 4)
                    SliderRow(
                        "Похожесть на запись",
                        "Насколько результат должен повторять твою запись (audio influence)",
                        state.audioWeight, { v -> vm.edit { it.copy(audioWeight = v) } },
                    )
                    // state.busy puts the button into its loading state while vm.create runs.
                    PrimaryButton("Создать песню", { vm.create(onCreated) }, Modifier.fillMaxWidth(),
                        icon = Icons.Filled.AutoAwesome, loading = state.busy)
                }
            }

            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
fun RecordButton(recording: Boolean, onClick: () -> Unit) {
    // With recording false, the target equals the initial value of 1f, so the animation stays at
    // 1. While recording it swings between 1 and 1.18 every 800 ms and reverses.
    val pulse = rememberInfiniteTransition(label = "rec")
    val ring by pulse.animateFloat(
        initialValue = 1f, targetValue = if (recording) 1.18f else 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "ring",
    )
    Box(Modifier.size(92.dp), contentAlignment = Alignment.Center) {
        if (recording)
            // The ring is drawn only while recording. Scaling an 80dp ring by up to 1.18 gives
            // about 94dp, slightly past the 92dp box, because scale changes drawing but not
            // layout.
            Box(Modifier.size(80.dp).scale(ring).clip(CircleShape).border(2.dp, Studio.rec.copy(alpha = .5f), CircleShape))
        Box(
            Modifier.size(76.dp).clip(CircleShape)
                .background(if (recording) Studio.rec else Studio.accent)
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // While recording, the button shows a rounded stop square in the background colour.
            // Otherwise it shows the mic icon.
            if (recording) Box(Modifier.size(24.dp).clip(RoundedCornerShape(4.dp)).background(Studio.bg))
            else Icon(Icons.Filled.Mic, "Записать", tint = Studio.onAccent, modifier = Modifier.size(34.dp))
        }
    }
}

@Composable
fun Waveform(levels: List<Float>, active: Boolean, recorded: Boolean, modifier: Modifier) {
    Canvas(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Studio.bg),
    ) {
        // последние 64 уровня прижаты к правому краю, недостающие слева рисуются минимальными
        val cols = 64
        // Each of the 64 columns has equal width. On a 320 px wide canvas, barW is 5 px.
        val barW = size.width / cols
        val data = levels.takeLast(cols)
        val color = when {
            active -> Studio.accent
            recorded -> Studio.text2
            else -> Studio.line2
        }
        // A 1 px midline is drawn first, so an empty waveform still shows a centre line under the
        // minimal bars.
        drawRect(Studio.line, Offset(0f, size.height / 2f - 0.5f),
            Size(size.width, 1f))
        for (i in 0 until cols) {
            // The index is shifted so the newest levels sit on the right. For example, with 10
            // levels, i = 54 reads data[0] and i = 63 reads data[9]. Smaller i gives a negative
            // index, getOrNull returns null, and the level becomes 0.
            val lvl = data.getOrNull(i - (cols - data.size)) ?: 0f
            // A level of 0 gives a bar 4% of the height, and a level of 1 gives 94%. For example,
            // 0.5 on a 72 px canvas gives (0.45 + 0.04) × 72 ≈ 35 px.
            val h = (lvl * 0.9f + 0.04f) * size.height
            // The bar fills the middle half of its column: it starts a quarter column in and is
            // half a column wide. It is centred vertically, and its corner radius of a quarter
            // column rounds the ends fully.
            drawRoundRect(
                color,
                topLeft = Offset(i * barW + barW * 0.25f, (size.height - h) / 2f),
                size = Size(barW * 0.5f, h),
                cornerRadius = CornerRadius(barW * 0.25f),
            )
        }
    }
}

@Composable
internal fun VoiceChip(name: String, imageUrl: String?, sub: String, selected: Boolean, onClick: () -> Unit) {
    // The chip is exposed with the radio-button role for accessibility. The whole 80dp column is
    // the tap target, including the name.
    Column(
        Modifier.width(80.dp).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.RadioButton, onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A selected chip gets a 2dp accent border and 4dp of inner padding, then a second clip.
        // This leaves a ring-shaped gap between the border and the image. An unselected chip has a
        // 1dp border and no gap.
        Box(
            Modifier.size(60.dp).clip(CircleShape)
                .border(if (selected) 2.dp else 1.dp, if (selected) Studio.accent else Studio.line2, CircleShape)
                .padding(if (selected) 4.dp else 0.dp).clip(CircleShape).background(Studio.surface3),
            contentAlignment = Alignment.Center,
        ) {
            // A null imageUrl, as for the "Без голоса" chip, shows the waveform icon instead of an
            // image.
            if (imageUrl != null)
                AsyncImage(imageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            else Icon(Icons.Filled.GraphicEq, null, tint = if (selected) Studio.accent else Studio.faint)
        }
        Spacer(Modifier.height(8.dp))
        Text(name, style = MaterialTheme.typography.labelMedium, color = if (selected) Studio.text else Studio.text2,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(sub, style = monoSmall.copy(fontSize = 10.sp),
            color = if (selected) Studio.accentHi else Studio.faint, maxLines = 1)
    }
}

@Composable
private fun VoiceSkeleton() {
    // The skeleton repeats VoiceChip's 80dp width, 60dp circle and 8dp spacer, so the row keeps
    // its size when real chips replace it. It has no click handler.
    Column(Modifier.width(80.dp).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(60.dp).clip(CircleShape).background(Studio.surface2))
        Spacer(Modifier.height(8.dp))
        Box(Modifier.size(width = 48.dp, height = 10.dp).clip(RoundedCornerShape(4.dp)).background(Studio.surface2))
    }
}
