/*
 * Holds voice and song lists, with their loading and error flags, as process-wide Compose state.
 * Two loaders fill it through SunoWeb.api and parse the reply with StoreSunoData. Each loader sets
 * its loading flag before the request and clears it in the callback, so a repeat call while one is
 * pending returns at once. Errors are kept as strings, not thrown.
 */
package com.ixvania.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixvania.data.Persona
import com.ixvania.data.Song

/** Process-scoped cache of voices and songs. */
internal object StoreCache {
    var voices: List<Persona>? by mutableStateOf(null)
    var voicesError by mutableStateOf<String?>(null)
    var voicesLoading by mutableStateOf(false)
    var account by mutableStateOf<String?>(null)

    var songs by mutableStateOf<List<Song>>(emptyList())
    var songsLoaded by mutableStateOf(false)
    var songsError by mutableStateOf<String?>(null)
    var songsLoading by mutableStateOf(false)
    /**
     * Index of the last page that loaded without error; a failed load leaves it unchanged.
     */
    var page by mutableIntStateOf(0)
    var endReached by mutableStateOf(false)
    /** epoch ms of the last successful songs load */
    var songsAt = 0L

    fun loadVoices(ctx: Context) {
        if (voicesLoading) return
        voicesLoading = true; voicesError = null
        SunoWeb.api(ctx, "/api/persona/get-personas/?page=1") { r ->
            voicesError = StoreSunoData.errorOf(r)
            if (voicesError == null) {
                voices = StoreSunoData.personas(r)
                // Keeps the earlier account when this reply yields none.
                account = StoreSunoData.account(r) ?: account
            } else if (voices == null) voices = emptyList()
            voicesLoading = false
        }
    }

    fun loadSongs(ctx: Context, n: Int) {
        if (songsLoading) return
        songsLoading = true; songsError = null
        SunoWeb.api(ctx, "/api/feed/v2?page=$n") { r ->
            songsError = StoreSunoData.errorOf(r)
            if (songsError == null) {
                val got = StoreSunoData.songs(r)
                // Page 0 replaces the list. Later pages are appended and repeated ids dropped, so
                // the first copy stays.
                songs = if (n == 0) got else (songs + got).distinctBy { it.id }
                page = n
                // An empty page marks the end of the feed.
                endReached = got.isEmpty()
                songsLoaded = true
                songsAt = System.currentTimeMillis()
            }
            songsLoading = false
        }
    }
}
