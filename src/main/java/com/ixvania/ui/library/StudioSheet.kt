/*
 * Shows a full-height bottom sheet of studio actions for one song, plus two small list rows used
 * while a paged list loads. The sheet switches between a main action list and the extend and cover
 * forms through a local mode value. Actions that start work hide the sheet first through
 * closeThen, and only then call the caller's callback. Swiping the sheet away or tapping outside
 * it calls onClose directly.
 */
package com.ixvania.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MoreTime
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvania.data.Song
import com.ixvania.ui.components.Hint
import com.ixvania.ui.components.PrimaryButton
import com.ixvania.ui.components.SkeletonRow
import com.ixvania.ui.components.StudioField
import com.ixvania.ui.components.TextAction
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall
import kotlinx.coroutines.launch

/** Лист «Студия» для трека: продлить, кавер, дорожки, склейка, скачать. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioSheet(
    song: Song,
    voiceName: String?,
    onClose: () -> Unit,
    onExtend: (seconds: Double?, lyrics: String, tags: String) -> Unit,
    onCover: (tags: String, useVoice: Boolean) -> Unit,
    onStems: () -> Unit,
    onConcat: () -> Unit,
    onDownload: () -> Unit,
) {
    // Keyed on song.id, so opening the sheet for another song always starts on the main list, even
    // if a form was open before.
    var mode by remember(song.id) { mutableStateOf(StudioMode.MAIN) }
    // With skipPartiallyExpanded the sheet opens fully, and hide() goes straight to hidden with no
    // half-open stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The sheet slides away first; the action runs once it is hidden.
    fun closeThen(action: () -> Unit) { scope.launch { sheet.hide() }.invokeOnCompletion { action() } }
    // A swipe or outside tap calls onClose without going through closeThen, so no action callback
    // runs on that path.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheet,
        containerColor = Studio.surface,
        dragHandle = {
            Box(
                Modifier.padding(top = 10.dp, bottom = 6.dp).size(36.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(Studio.line2),
            )
        },
    ) {
        Column(
            // Scrolls, so the extend form fits on short screens.
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(song.title, style = MaterialTheme.typography.titleMedium, color = Studio.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The tags line appears only when tags are non-null and not blank.
            song.tags?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = monoSmall, color = Studio.faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            when (mode) {
                StudioMode.MAIN -> {
                    // Extend and Cover only switch the form inside the open sheet; nothing is sent
                    // until that form's button is pressed.
                    SheetAction(Icons.Filled.MoreTime, "Продлить", "Suno допоёт трек дальше") { mode = StudioMode.EXTEND }
                    SheetAction(Icons.Filled.Album, "Кавер", "Та же песня в другом стиле") { mode = StudioMode.COVER }
                    // Stems and concat hide the sheet first, and their callbacks run once the hide
                    // coroutine completes.
                    SheetAction(Icons.Filled.GraphicEq, "Разделить на дорожки", "Вокал и инструментал отдельно") { closeThen(onStems) }
                    SheetAction(Icons.Filled.LibraryMusic, "Склеить в целую песню", "Для продлённого трека") { closeThen(onConcat) }
                    // Download is passed straight through, so it runs at once while the sheet
                    // stays open.
                    SheetAction(Icons.Filled.Download, "Скачать", "MP3 на телефон", onDownload)
                }
                StudioMode.EXTEND -> {
                    // Пустое поле секунд — продолжить с конца трека.
                    var seconds by remember { mutableStateOf("") }
                    // These remember calls sit inside the when branch, so the fields are dropped
                    // when the branch leaves composition; going Back and returning starts with
                    // empty fields again.
                    var lyrics by remember { mutableStateOf("") }
                    // The style field starts from the song's tags, or empty when it has none.
                    var tags by remember { mutableStateOf(song.tags.orEmpty()) }
                    StudioField(seconds, { seconds = it }, "С какой секунды", placeholder = "с конца",
                        singleLine = true, keyboardType = KeyboardType.Number)
                    StudioField(lyrics, { lyrics = it }, "Текст продолжения", minLines = 4)
                    StudioField(tags, { tags = it }, "Стиль", minLines = 2)
                    // A comma is turned into a dot before parsing, so "12,5" gives 12.5. A blank
                    // or unparsable value such as "abc" gives null, which the hint text treats as
                    // "from the end".
                    PrimaryButton("Продлить", { closeThen { onExtend(seconds.replace(',', '.').toDoubleOrNull(), lyrics, tags) } },
                        Modifier.fillMaxWidth())
                    TextAction("Назад", { mode = StudioMode.MAIN })
                }
                StudioMode.COVER -> {
                    var tags by remember { mutableStateOf(song.tags.orEmpty()) }
                    // The voice switch starts on whenever a voice name was given.
                    var useVoice by remember { mutableStateOf(voiceName != null) }
                    StudioField(tags, { tags = it }, "Стиль кавера", minLines = 2)
                    // Переключатель голоса — только если голос выбран во вкладке «Голоса».
                    if (voiceName != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight pushes the switch to the row's right edge.
                            Text("Моим голосом «$voiceName»", color = Studio.text2, modifier = Modifier.weight(1f))
                            Switch(useVoice, { useVoice = it })
                        }
                    } else Hint("Свой голос можно выбрать во вкладке «Голоса».")
                    // The extra voiceName check means useVoice is always false when no voice is
                    // chosen, whatever the switch state holds.
                    PrimaryButton("Создать кавер", { closeThen { onCover(tags, useVoice && voiceName != null) } }, Modifier.fillMaxWidth())
                    TextAction("Назад", { mode = StudioMode.MAIN })
                }
            }
        }
    }
}

/**
 * One tappable row per sheet action; the clip makes the click ripple follow the rounded corners.
 */
@Composable
private fun SheetAction(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility services read only the two texts.
        Icon(icon, null, tint = Studio.accent)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = Studio.text)
            Text(sub, style = monoSmall, color = Studio.faint)
        }
    }
}

/** Заглушка строки, пока грузится первая страница. */
@Composable
fun LazyItemScope.skeletonItem() = SkeletonRow()

/** Спиннер подгрузки следующей страницы. */
@Composable
fun LazyItemScope.loadingMoreItem() {
    // Centered 20 dp spinner with padding, sized to sit as one row at the bottom of a lazy list.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Studio.accent, strokeWidth = 2.dp)
    }
}
