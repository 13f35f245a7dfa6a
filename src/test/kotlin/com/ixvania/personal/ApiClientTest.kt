/*
 * Runs ApiClient and SongRepository against a local server started by Stand.start, stopped after
 * each test. Stand.enter points the settings at that server and its access key. ApiException
 * fields are compared as one triple. The paging and polling tests wait with Stand.await for the
 * repository's state flow to reach its end condition.
 */
package com.ixvania.personal

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.data.ApiClient
import com.ixvania.data.ApiException
import com.ixvania.data.GenerateRequest
import com.ixvania.data.SongRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** ApiClient's error mapping and SongRepository's paging and polling against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    /**
     * polls = 2; the polling test below expects exactly two polls per song.
     */
    private val stub = Stand.start(polls = 2)
    private val settings = Stand.enter(stub)
    private val api = ApiClient(settings)

    @After fun stop() = stub.stop()

    /**
     * Runs the suspend call, requires an ApiException, and returns its message, code and HTTP
     * status together.
     */
    private fun fails(call: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { call() } }
        .let { Triple(it.message, it.code, it.httpCode) }

    @Test fun failuresCarryTheServersMessageCodeAndStatus() {
        // A wrong key is rejected with the server's own message, code and 401 status.
        Stand.enter(stub, "wrong", settings)
        assertEquals(Triple("Неверный ключ доступа", "UNAUTHORIZED", 401), fails { api.health() })
        // A blank key sends no header at all.
        Stand.enter(stub, "", settings)
        assertEquals(Triple("Нужен ключ доступа (APP_API_KEY)", "UNAUTHORIZED", 401), fails { api.health() })
        // Without a key argument, enter restores the default key so later calls authorize.
        Stand.enter(stub, settings = settings)
        stub.captcha.set(true)
        assertEquals("CAPTCHA_REQUIRED" to 403, fails { api.generate(GenerateRequest(custom = true, tags = "rock")) }.let { it.second to it.third })
        // With the server stopped, the client reports NETWORK with status 0, and a message naming
        // the server URL.
        stub.stop()
        val (message, code, status) = fails { api.credits() }
        assertTrue(message!!.startsWith("Сервер недоступен (${stub.url()})"))
        assertEquals("NETWORK" to 0, code to status)
    }

    @Test fun repositoryPollsPendingSongsThroughStreamingToComplete() {
        val repo = SongRepository(api)
        repo.addNew(runBlocking { api.generate(GenerateRequest(custom = false, description = "песня о дожде")) })
        // Up to 30 s is allowed, for the songs to pass through the polling steps.
        Stand.await(30_000) { repo.state.value.pendingIds.isEmpty() }
        val songs = repo.state.value.songs
        assertEquals(listOf("complete", "complete"), songs.map { it.status })
        // Each finished song has an audio URL under the server's /audio/ path and a duration of
        // 6.0.
        assertTrue(songs.all { it.audioUrl!!.startsWith(stub.url() + "/audio/") && it.duration == 6.0 })
        // Streaming still counts as pending, so each song was polled until complete.
        assertEquals(listOf(2L, 2L), stub.songs().map { it["polls"] as Number }.map { it.toLong() })
    }

    @Test fun repositoryPagesTheLibraryUntilAnEmptyPage() {
        // Thirteen generate calls are made. At two songs each, as in the test above, that gives
        // 26, more than the 20 that refresh loads.
        runBlocking { repeat(13) { api.generate(GenerateRequest(custom = true, tags = "lofi", title = "Трек $it")) } }
        val repo = SongRepository(api)
        repo.refresh()
        Stand.await { repo.state.value.loaded && !repo.state.value.loading }
        assertEquals(20, repo.state.value.songs.size)
        // As the user keeps scrolling: a page a time until an empty one.
        Stand.await { repo.loadMore(); repo.state.value.endReached }
        // With 26 songs the second page is the last non-empty one, and page stays at 2.
        assertEquals(2, repo.state.value.page)
        // The pages together give every server song, in the server's order.
        assertEquals(stub.songs().map { it["id"] }, repo.state.value.songs.map { it.id })
    }
}
