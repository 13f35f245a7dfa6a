/*
 * Drives CreateViewModel and AgentViewModel directly against a local server from Stand.start. Each
 * test waits on the view model's ui flow with Stand.await, then compares the songs the server
 * recorded with what the shared SongRepository holds.
 */
package com.ixvania.personal

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.data.ApiClient
import com.ixvania.data.SongRepository
import com.ixvania.ui.agent.AgentViewModel
import com.ixvania.ui.create.CreateViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** CreateViewModel and AgentViewModel work when a caller uses them (nothing in the app shows them). */
@RunWith(AndroidJUnit4::class)
class CreateAgentTest {
    private val stub = Stand.start()
    private val settings = Stand.enter(stub)
    private val api = ApiClient(settings)
    private val repo = SongRepository(api)

    @After fun stop() = stub.stop()

    @Test fun createWritesLyricsForTheTitleAndStartsSongs() {
        val vm = CreateViewModel(api, repo, settings)
        // Model loading is asynchronous, so the test waits until the list starts with
        // "chirp-fenix".
        Stand.await { vm.ui.value.models.first().key == "chirp-fenix" }
        vm.edit { it.copy(title = "Ночной город", tags = "synthwave") }
        vm.writeLyrics()
        Stand.await { vm.ui.value.lyrics.isNotBlank() }
        // Writing lyrics switches the form to custom mode, and the lyrics contain the title.
        assertTrue(vm.ui.value.custom && vm.ui.value.lyrics.contains("Ночной город"))

        var done = false
        vm.create { done = true }
        Stand.await { done }
        val made = stub.songs()
        // The first song created on the server received the written lyrics as prompt, plus the
        // chosen tags and title.
        assertEquals(listOf(vm.ui.value.lyrics, "synthwave", "Ночной город"), listOf("prompt", "tags", "title").map { made[0][it] })
        // The repository holds exactly the songs the server created.
        assertEquals(made.map { it["id"] }.toSet(), repo.state.value.songs.map { it.id }.toSet())
        assertEquals("Запущено: 2 трек(а). Смотри в Библиотеке", vm.ui.value.message)
    }

    @Test fun createRefusesAnEmptyDescriptionWithoutCallingTheServer() {
        val vm = CreateViewModel(api, repo, settings)
        // The callback throws if it ever runs, so reaching the assertions shows create stopped
        // early.
        vm.create { error("must not finish") }
        Stand.await { vm.ui.value.message != null }
        assertEquals("Опиши песню", vm.ui.value.message)
        // No song exists on the server, so the request was refused before any call.
        assertTrue(stub.songs().isEmpty())
    }

    @Test fun agentStartsSongsAndAServerWithoutAgentGivesAWarning() {
        val vm = AgentViewModel(api, repo)
        vm.send("Сделай песню про море")
        Stand.await { !vm.ui.value.busy }
        assertTrue(vm.ui.value.messages.last().content.endsWith("Запущено треков: 2 — они появятся в Библиотеке."))
        // The agent's request added two songs to the repository.
        assertEquals(2, repo.state.value.songs.size)

        // A second server without an agent; the finally block stops it even if an assertion fails.
        val off = Stand.start(agent = false)
        try {
            Stand.enter(off, settings = settings)
            vm.send("А теперь ещё одну песню")
            Stand.await { !vm.ui.value.busy }
            // The warning arrives as an assistant message, not as a thrown error.
            assertEquals("assistant" to "⚠️ Агент выключен: на сервере нет ANTHROPIC_API_KEY", vm.ui.value.messages.last().let { it.role to it.content })
        } finally { off.stop() }
    }
}
