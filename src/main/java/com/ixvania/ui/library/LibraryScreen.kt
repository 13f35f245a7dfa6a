/*
 * Shows the song library as a paged, pull-to-refresh list and opens a studio sheet for the tapped
 * track. Library, playback, message and settings state come from flows on the view model and its
 * repository, and recompose the screen when they change. Effects keyed on that state mark
 * downloaded tracks, send messages to the snackbar and ask the repository for the next page near
 * the end of the list. Taps flow back as view-model calls (play, extend, cover, stems, concat) or
 * as the local `studioFor` selection, which drives the sheet.
 */
package com.ixvania.ui.library

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.data.Song
import com.ixvania.store.SunoDownloader
import com.ixvania.store.SunoDownloads
import com.ixvania.store.SunoPlayback
import com.ixvania.ui.components.EmptyState
import com.ixvania.ui.components.ErrorPanel
import com.ixvania.ui.components.IconBtn
import com.ixvania.ui.components.ListDivider
import com.ixvania.ui.components.PendingBanner
import com.ixvania.ui.components.ScreenHeader
import com.ixvania.ui.components.TrackRow

/** Библиотека треков с листом «Студия». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    snackbar: SnackbarHostState,
    vm: LibraryViewModel = hiltViewModel(),
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state.
    val lib by vm.repo.state.collectAsStateWithLifecycle()
    val playback by vm.player.state.collectAsStateWithLifecycle()
    val msg by vm.message.collectAsStateWithLifecycle()
    val settings by vm.settingsState.collectAsStateWithLifecycle()
    // A non-null value opens the studio sheet for that song at the bottom of the screen, and a
    // null value closes it.
    var studioFor by remember { mutableStateOf<Song?>(null) }
    val listState = rememberLazyListState()
    val ctx = LocalContext.current

    // Пометить, какие треки уже скачаны.
    LaunchedEffect(lib.songs.size) {
        // This is keyed on the song count only, so it reruns when a page adds songs but not when
        // songs change while the count stays the same.
        SunoDownloads.refreshCached(ctx, lib.songs.map { it.id })
    }

    // `remember(ctx)` keeps one lambda per context, and `runCatching` swallows a failed launch,
    // such as when no app handles the URL.
    val openUrl: (String) -> Unit = remember(ctx) {
        { url -> runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    }

    // Ошибка при пустом списке показывается панелью в самом списке.
    val emptyError = if (lib.songs.isEmpty()) lib.error else null

    // Сообщение или ошибка поверх уже загруженного списка — в снэкбар.
    LaunchedEffect(msg, lib.error) {
        (msg ?: lib.error.takeIf { lib.songs.isNotEmpty() })?.let { text ->
            snackbar.showSnackbar(text); vm.consume()
        }
    }
    // Пагинация: почти дошли до конца списка → следующая страница.
    val nearEnd by remember { derivedStateOf {
        // `totalItemsCount` includes the pending banner and the loading footer, not only songs.
        // Dividers are drawn inside song items and do not add to it.
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        // For example, with 20 items in total the flag turns true once index 16 is the last
        // visible one.
        last != null && last.index >= listState.layoutInfo.totalItemsCount - 4
    } }
    // The song count is a key because `nearEnd` can stay true after a page arrives. Without that
    // key, a short page would not trigger the next load.
    LaunchedEffect(nearEnd, lib.songs.size) {
        if (nearEnd && lib.songs.isNotEmpty()) vm.repo.loadMore()
    }

    Column(Modifier.fillMaxSize()) {
        // Until the first load finishes, the subtitle reads "загрузка…" whatever the count. After
        // that, it shows the track count and any pending count.
        val sub = buildString {
            append("${lib.songs.size} треков")
            if (lib.pendingIds.isNotEmpty()) append("  ·  ${lib.pendingIds.size} в работе")
        }.let { if (!lib.loaded) "загрузка…" else it }
        ScreenHeader("Библиотека", sub,
            actions = { IconBtn(Icons.Filled.Refresh, "Обновить", { vm.repo.refresh() }) })

        PullToRefreshBox(
            // Спиннер только при перезагрузке первой страницы уже загруженной библиотеки.
            isRefreshing = lib.loading && lib.page == 0 && lib.loaded,
            onRefresh = { vm.repo.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Баннер треков в работе.
                if (lib.pendingIds.isNotEmpty()) item(key = "pending") { PendingBanner(lib.pendingIds.size) }

                // The branches are checked in order, so an error on an empty list wins over the
                // empty-state message. A loaded list with songs matches no branch.
                val firstLoad = !lib.loaded && emptyError == null
                when {
                    // Six placeholder rows show while the first load is running and has no error.
                    firstLoad -> items(6) { skeletonItem() }
                    emptyError != null -> item(key = "err") {
                        Box(Modifier.padding(16.dp)) {
                            ErrorPanel(emptyError,
                                onRetry = { vm.repo.refresh() })
                        }
                    }
                    lib.songs.isEmpty() -> item(key = "empty") {
                        EmptyState(Icons.Filled.LibraryMusic, "Пока пусто",
                            "Напиши песню в «Продюсере» и нажми «Отправить в Suno» — треки появятся здесь.",
                            actionLabel = "Обновить", onAction = { vm.repo.refresh() })
                    }
                }

                // Songs are keyed by id, which keeps row state and scroll position when pages are
                // appended. A divider is drawn above every row except the first.
                itemsIndexed(lib.songs, key = { _, s -> s.id }) { i, song ->
                    if (i > 0) ListDivider()
                    // Этот ли трек сейчас в плеере (по source).
                    val src = playback.source
                    // A song counts as loaded into the player when the player source equals its
                    // `audioUrl`. A song without one is matched by the source built from its id.
                    val inPlayer = src == (song.audioUrl ?: SunoPlayback.sourceOf(song.id))
                    TrackRow(
                        song = song,
                        pending = song.id in lib.pendingIds,
                        playing = inPlayer && playback.playing,
                        loading = inPlayer && playback.loading && !playback.playing,
                        cached = SunoDownloads.cached[song.id] == true,
                        onPlay = { vm.play(song, ctx) },
                        onOpen = { studioFor = song },
                    )
                }

                // The footer shows whenever a load is running after the first load has finished
                // and songs are present.
                if (lib.loading && lib.loaded && lib.songs.isNotEmpty()) {
                    item(key = "more") { loadingMoreItem() }
                }
            }
        }
    }

    // Лист «Студии» для выбранного трека.
    val open = studioFor
    // Every sheet action except download clears `studioFor` after calling the view model, which
    // closes the sheet. Download leaves the sheet open.
    if (open != null) {
        StudioSheet(
            song = open,
            voiceName = settings.voiceName,
            onClose = { studioFor = null },
            onExtend = { seconds, lyrics, tags ->
                vm.extend(open, seconds, lyrics, tags)
                studioFor = null
            },
            onCover = { tags, fresh ->
                vm.cover(open, tags, fresh)
                studioFor = null
            },
            onStems = {
                vm.stems(open)
                studioFor = null
            },
            onConcat = {
                vm.concat(open)
                studioFor = null
            },
            onDownload = { SunoDownloader.download(ctx, open.id, open.title) },
        )
    }
}
