/*
 * Keeps a paged song library in one observable state and follows songs that are still generating
 * until the server reports them settled. refresh and loadMore start page loads through load, which
 * merges each page into the state and passes pending ids to track; addNew passes newly added songs
 * to track the same way. track starts at most one poll coroutine under lock, and poll repeatedly
 * asks the server about pending ids, writes the results back and sends notifications. showPending
 * keeps a progress notification in step with the pending count after each change.
 */
package com.ixvania.data

import com.ixvania.notify.Notifier
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.coroutineContext

@Singleton
class SongRepository @Inject constructor(private val api: ApiClient) {
    data class State(
        val songs: List<Song> = emptyList(),
        val pendingIds: Set<String> = emptySet(),
        val loading: Boolean = false,
        val error: String? = null,
        val page: Int = 0,
        val endReached: Boolean = false,
        val loaded: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var poller: Job? = null
    private var loadJob: Job? = null

    fun refresh() {
        // Cancelling first means a stale page-0 load cannot overwrite the fresh one.
        loadJob?.cancel()
        loadJob = load(0)
    }

    fun loadMore() {
        val s = _state.value
        // Only one load runs at a time, and paging waits until a first load has succeeded.
        if (loadJob?.isActive == true || s.endReached || !s.loaded) return
        loadJob = load(s.page + 1)
    }

    private fun load(p: Int) = scope.launch {
        _state.update { it.copy(loading = true, error = null) }
        try {
            val loaded = api.library(p)
            _state.update { old ->
                val songs = if (p == 0) mergeTop(loaded, old.songs.filter { old.pendingIds.contains(it.id) })
                else (old.songs + loaded).distinctBy { it.id }
                // Ids the server already reports as complete or failed stop being tracked.
                val done = loaded.filter { it.status == "complete" || it.isFailed }.map { it.id }.toSet()
                old.copy(songs = songs, pendingIds = old.pendingIds - done, loading = false, page = p, endReached = loaded.isEmpty(), loaded = true)
            }
            track(loaded.filter { it.isPending }.map { it.id }); showPending()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { _state.update { it.copy(loading = false, error = e.message) } }
    }
    /**
     * Songs in both lists appear once, in their fresh form.
     */
    private fun mergeTop(fresh: List<Song>, pending: List<Song>) = (pending.filter { p -> fresh.none { it.id == p.id } } + fresh).distinctBy { it.id }
    fun addNew(songs: List<Song>) { _state.update { it.copy(songs = (songs + it.songs).distinctBy { s -> s.id }) }; track(songs.map { it.id }) }
    private fun track(ids: List<String>) {
        if (ids.isEmpty()) return
        _state.update { it.copy(pendingIds = it.pendingIds + ids) }; showPending()
        // The lock keeps concurrent callers from starting a second poller while one is active.
        synchronized(lock) { if (poller?.isActive != true) poller = scope.launch { poll() } }
    }

    // Polls pending songs with a growing delay; gives up after 12 failed requests in a row.
    private suspend fun poll() {
        var attempts = 0
        // The delay is 5 s, then 5 s times attempts plus one, capped at 30 s; with attempts at 2
        // it waits 15 s.
        while (coroutineContext.isActive) { delay(5000L * if (attempts == 0) 1 else (attempts + 1).coerceAtMost(6))
            val ids = _state.value.pendingIds.toList(); if (ids.isEmpty()) break
            val fresh = try { api.songs(ids) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (++attempts >= 12) { _state.update { it.copy(pendingIds = emptySet(), error = e.message) }; showPending(); Notifier.event("Не удалось проверить генерацию", e.message ?: "Сервер не отвечает", "gen-error"); break }; continue }
            try {
                // Retrying compareAndSet on a snapshot keeps concurrent updates from load or
                // addNew from being lost.
                while (true) { val s = _state.value; val byId = fresh.associateBy { it.id }; val settled = fresh.filter { it.status == "complete" || it.isFailed }; val done = settled.map { it.id }.toSet()
                    // Notifications go only to songs that were in this round's request. A
                    // successful write resets attempts to 0, so the next wait is back to 5 s.
                    if (_state.compareAndSet(s, s.copy(songs = s.songs.map { byId[it.id] ?: it }, pendingIds = s.pendingIds - done))) { settled.filter { ids.contains(it.id) }.forEach { if (it.isFailed) Notifier.event("Генерация не удалась", "«${it.title}» — Suno вернул ошибку", "gen:${it.id}") else Notifier.event("Трек готов", "«${it.title}» — можно слушать в библиотеке", "gen:${it.id}") }; showPending(); attempts = 0; break } }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { attempts = 1 } }
        // If ids arrived after the loop stopped, a new poller starts. Otherwise the field is
        // cleared so track can start one later.
        synchronized(lock) { poller = if (_state.value.pendingIds.isNotEmpty()) scope.launch { poll() } else null }
    }
    private fun showPending() { val n = _state.value.pendingIds.size; if (n==0) Notifier.cancel("gen-pending") else Notifier.progress("gen-pending","Suno создаёт музыку",if(n==1)"1 трек в работе" else "Треков в работе: $n",null) }
    fun clearError() = _state.update { it.copy(error = null) }
}
