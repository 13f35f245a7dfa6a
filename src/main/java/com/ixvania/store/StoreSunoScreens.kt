/*
 * Two tab screens read shared objects instead of a view model. StoreLibraryScreen shows
 * StoreCache's paged song list and loading flags, drives loading through StoreCache.loadSongs, and
 * reads Player state to mark the current row. StoreVoicesScreen lists StoreCache.voices and writes
 * the chosen voice both to SunoWeb.voiceId and to the "store" preferences, which restoreStoreVoice
 * reads back. Download progress and cached marks come from SunoDownloads, and the track sheet
 * starts downloads through SunoDownloader.
 */
package com.ixvania.store

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.audio.Player
import com.ixvania.data.Song
import com.ixvania.ui.components.CoverArt
import com.ixvania.ui.components.ErrorPanel
import com.ixvania.ui.components.Hint
import com.ixvania.ui.components.IconBtn
import com.ixvania.ui.components.ListDivider
import com.ixvania.ui.components.PulseDot
import com.ixvania.ui.components.ScreenHeader
import com.ixvania.ui.components.SectionCard
import com.ixvania.ui.components.TextAction
import com.ixvania.ui.components.TrackRow
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall

/** Голос магазина: prefs "store", ключ "voice_id" → [SunoWeb.voiceId]. */
fun restoreStoreVoice(context: Context) {
    // Gives null when no voice was ever chosen or the choice was cleared.
    SunoWeb.voiceId = context.getSharedPreferences("store", Context.MODE_PRIVATE).getString("voice_id", null)
}

/**
 * Sets the in-memory value first so the choice applies immediately; core-ktx edit applies the
 * preference change asynchronously.
 */
private fun chooseStoreVoice(context: Context, id: String?) {
    SunoWeb.voiceId = id
    context.getSharedPreferences("store", Context.MODE_PRIVATE).edit {
        // Choosing no voice removes the key, so restoreStoreVoice later reads null rather than a
        // stale id.
        if (id == null) remove("voice_id") else putString("voice_id", id)
    }
}

/** Библиотека аккаунта Suno (лента /api/feed/v2 через вкладку «Suno») с листом трека. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreLibraryScreen(player: Player, openUrl: (String) -> Unit) {
    val ctx = LocalContext.current
    // Collects only while the screen's lifecycle is at least STARTED.
    val ps by player.state.collectAsStateWithLifecycle()
    // The song whose sheet is open; null means no sheet.
    val studioFor = remember { mutableStateOf<Song?>(null) }
    val listState = rememberLazyListState()
    val songs = StoreCache.songs

    // Первая загрузка, а также обновление ленты старше минуты.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. For example, a feed loaded 90 s ago
        // is reloaded from page 0, while one loaded 30 s ago is kept.
        if (!StoreCache.songsLoaded || System.currentTimeMillis() - StoreCache.songsAt > 60_000) StoreCache.loadSongs(ctx, 0)
    }
    // Пометить, какие треки уже скачаны.
    LaunchedEffect(songs.size) { SunoDownloads.refreshCached(ctx, songs.map { it.id }) }
    // Пагинация: почти дошли до конца списка → следующая страница.
    val nearEnd by remember { derivedStateOf {
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        // With 50 items, the flag turns true once the row at index 46 or later is visible.
        last != null && last.index >= listState.layoutInfo.totalItemsCount - 4
    } }
    // Keyed on the list size as well, so when a page arrives while the end is still in view, the
    // following page is requested too.
    LaunchedEffect(nearEnd, songs.size) {
        // No paging for an empty list, after the last page, or while an error stands; the error
        // panel's retry takes over then.
        if (nearEnd && songs.isNotEmpty() && !StoreCache.endReached && StoreCache.songsError == null)
            StoreCache.loadSongs(ctx, StoreCache.page + 1)
    }

    val error = StoreCache.songsError
    Column(Modifier.fillMaxSize()) {
        // Shows the loading text only before the first load when there is no error; after that it
        // shows the count.
        ScreenHeader("Библиотека", if (!StoreCache.songsLoaded && error == null) "загрузка…" else "${songs.size} треков",
            actions = { IconBtn(Icons.Filled.Refresh, "Обновить", { StoreCache.loadSongs(ctx, 0) }) })

        // The pull indicator shows only while a loaded, non-empty list is being reloaded; the
        // first load uses skeleton rows instead.
        PullToRefreshBox(
            isRefreshing = StoreCache.songsLoading && StoreCache.songsLoaded && songs.isNotEmpty(),
            onRefresh = { StoreCache.loadSongs(ctx, 0) },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                when {
                    // Six placeholder rows stand in for the feed before it has loaded.
                    !StoreCache.songsLoaded && error == null ->
                        items(6, itemContent = StoreSunoScreensLambdas.skeletonRow)
                    songs.isEmpty() && error == null ->
                        item(key = "empty", content = StoreSunoScreensLambdas.emptyFeed)
                }

                // Keys come from song ids, so rows keep their remembered state when the list
                // shifts after a reload or a new page.
                items(songs.size, key = ItemsIndexedKey({ _, s -> s.id }, songs), contentType = ItemsIndexedContentType(songs)) { i ->
                    val song = songs[i]
                    // Разделитель — только между строками.
                    if (i > 0) ListDivider()
                    // Строка «текущая», только если source плеера — этот клип.
                    val isThis = ps.source == SunoPlayback.sourceOf(song.id)
                    TrackRow(
                        song,
                        song.isPending,
                        isThis && ps.playing,
                        remember(ctx, player, song) { PlaySongAction(ctx, player, song) },
                        remember(song) { StudioSelectAction(song, studioFor) },
                        false,
                        // Буферизация — пока грузится и ещё не играет.
                        isThis && ps.loading && !ps.playing,
                        SunoDownloads.cached[song.id] == true,
                    )
                }

                // Ошибка загрузки: с пустой лентой — вместо неё, иначе — под ней (следующая страница).
                if (error != null) item(key = "err") {
                    Box(Modifier.padding(16.dp)) {
                        // Retry reloads page 0 if nothing is loaded yet, otherwise the page after
                        // the last one loaded.
                        ErrorPanel(error, onRetry = { StoreCache.loadSongs(ctx, if (songs.isEmpty()) 0 else StoreCache.page + 1) })
                    }
                }
                // A footer spinner appears only while a further page loads under a non-empty,
                // already loaded list.
                if (StoreCache.songsLoading && StoreCache.songsLoaded && songs.isNotEmpty()) {
                    item(key = "more", content = StoreSunoScreensLambdas.loadingMore)
                }
            }
        }
    }

    // Лист выбранного трека.
    val open = studioFor.value
    if (open != null) {
        // Dismissing the sheet clears studioFor, which closes it.
        ModalBottomSheet(
            onDismissRequest = { studioFor.value = null },
            containerColor = Studio.surface,
            dragHandle = StoreSunoScreensLambdas.dragHandle,
        ) {
            Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
                Text(open.title, style = MaterialTheme.typography.titleMedium, color = Studio.text,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                open.tags?.let {
                    Text(it, style = monoSmall, color = Studio.faint, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(12.dp))
                // The sheet is closed before the link opens.
                SheetAction(Icons.Filled.OpenInNew, "Открыть в Suno") {
                    studioFor.value = null
                    openUrl("https://suno.com/song/${open.id}")
                }
                // The progress is a fraction; 0.425 is shown as 42 %, because toInt truncates.
                val p = SunoDownloads.progress[open.id]
                SheetAction(Icons.Filled.Download, if (p != null) "Скачиваю… ${(p * 100).toInt()}%" else "Скачать MP3") {
                    // While a download of this clip is running, a tap only closes the sheet and
                    // starts no second download.
                    if (p == null) SunoDownloader.download(ctx, open.id, open.title)
                    studioFor.value = null
                }
            }
        }
    }
}

@Composable
private fun SheetAction(icon: ImageVector, text: String, onClick: () -> Unit) {
    // The whole row is clickable and announced as a button.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Studio.accent)
        Spacer(Modifier.width(14.dp))
        Text(text, color = Studio.text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Голоса аккаунта Suno (выбор голоса для Продюсера) и запись своего голоса. */
@Composable
fun StoreVoicesScreen(openUrl: (String) -> Unit, snack: SnackbarHostState) {
    val ctx = LocalContext.current
    // A local copy of the voice id, seeded once, so that each pick redraws the selection
    // immediately.
    var chosen by remember { mutableStateOf(SunoWeb.voiceId) }
    // Loads when there are no voices yet or the last load failed; otherwise the cached list is
    // reused.
    LaunchedEffect(Unit) { if (StoreCache.voices == null || StoreCache.voicesError != null) StoreCache.loadVoices(ctx) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Shows the account name when StoreCache knows it, otherwise a generic subtitle.
        ScreenHeader("Голоса", StoreCache.account?.let { "аккаунт $it" } ?: "кто поёт в твоих треках")

        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionCard(
                "Голос по умолчанию",
                trailing = { IconBtn(Icons.Filled.Refresh, "Обновить голоса", { StoreCache.loadVoices(ctx) }) },
            ) {
                Hint("Этим голосом Suno будет петь всё, что ты отправляешь из Продюсера.")
                TextAction("+ Создать новый голос в Suno", { openUrl("https://suno.com/create/voice") })
                val voices = StoreCache.voices
                val err = StoreCache.voicesError
                // Ошибка показывается, только когда нечего показать.
                when {
                    // A spinner shows while nothing has ever loaded, or while a reload runs over
                    // an empty list.
                    voices == null || (StoreCache.voicesLoading && voices.isEmpty()) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PulseDot()
                            Spacer(Modifier.width(8.dp))
                            Hint("Загружаю голоса из Suno…")
                        }
                    // An error shows only when there are no voices to fall back on; with voices
                    // present the list is shown instead.
                    err != null && voices.isEmpty() -> ErrorPanel("Голоса Suno: $err") { StoreCache.loadVoices(ctx) }
                    voices.isEmpty() -> Hint("Голосов пока нет. Создай голос в Suno (раздел Voices) — он появится здесь.")
                    else -> Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The first option stores a null id, meaning no voice.
                        VoiceChoice("Без голоса", null, "обычный", chosen == null) {
                            chosen = null; chooseStoreVoice(ctx, null)
                        }
                        // Voices of type "vox" are labelled as such, and every other type as the
                        // user's own.
                        voices.forEach { p ->
                            VoiceChoice(p.name, p.imageUrl, if (p.type == "vox") "vox" else "мой", chosen == p.id) {
                                chosen = p.id; chooseStoreVoice(ctx, p.id)
                            }
                        }
                    }
                }
            }

            // The recording section shares this screen's snackbar host and link opener.
            StoreRecordSection(snackbar = snack, onOpenSuno = openUrl)
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun VoiceChoice(name: String, imageUrl: String?, sub: String, selected: Boolean, onClick: () -> Unit) {
    // The fixed 80 dp width makes long names ellipsize, and the radio-button role marks it as one
    // choice among several.
    Column(
        Modifier.width(80.dp).clickable(role = Role.RadioButton, onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(60.dp), contentAlignment = Alignment.Center) {
            // The selected cover grows from 52 to 60 dp inside a fixed 60 dp box, so neighbouring
            // items do not shift.
            CoverArt(imageUrl, name, if (selected) 60.dp else 52.dp, radius = 30.dp)
        }
        Spacer(Modifier.height(8.dp))
        Text(name, style = MaterialTheme.typography.labelMedium, color = if (selected) Studio.accentHi else Studio.text2,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(if (selected) "✓ $sub" else sub, style = monoSmall, color = if (selected) Studio.accentHi else Studio.faint, maxLines = 1)
    }
}
