/*
 * Drives the music app end to end against a SunoStub server started for each test. Each test
 * stores the server's address in Settings with Stand.enter, launches the app and waits for the
 * Producer web view. It then acts through the Compose tree or the page's JavaScript bridge, and
 * checks both the screen and the songs the server recorded. The first test follows one send
 * through generation, completion, the ready notification and playback on the ClockAudioTrack
 * shadow, whose position advances in real time. The second makes the server ask for a captcha. The
 * third seeds a generation through ApiClient, then runs every studio-sheet action on the newest
 * track and counts the server's songs by type.
 */
package com.ixvania.personal

import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.data.ApiClient
import com.ixvania.data.GenerateRequest
import com.ixvania.data.Persona
import com.ixvania.data.SettingsStore
import com.ixvania.store.SunoWeb
import com.ixvania.ui.producer.ProducerWeb
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.ixvania.player.ClockAudioTrack

/** The Producer page's send → generate → library, polling, playback and the studio sheet. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ClockAudioTrack::class])
class ProducerLibraryPersonalTest {
    /**
     * The empty rule opens no activity: TestApp.launch starts one, and the rule then finds its
     * Compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = Stand.start()

    @After fun stop() = stub.stop()

    /**
     * The order matters: the address, key and model are saved before launch so the app starts with
     * them. The method returns only once ProducerWeb.peek() is non-null, because Stand.send needs
     * that web view's bridge.
     */
    private fun launchAt(model: String = "auto") {
        Stand.enter(stub)
        SettingsStore(TestApp.context).update(model = model)
        TestApp.launch()
        Stand.until(rule, 10_000) { ProducerWeb.peek() != null }
    }

    @Test fun producerSendMakesSongsThatTurnReadyAndPlay() {
        launchAt("chirp-crow")
        // The payload carries vocalGender "female", which reaches the server as vocal_gender "f"
        // (checked below).
        Stand.send("Город спит, а мы поём", "synthwave, female vocals", "Ночной город")
        // One send yields two tracks, so the count reads 2 and both stored songs share the title.
        Stand.waitShown(rule, "Отправлено в Suno: 2 трека генерируются")
        val made = stub.songs()
        assertEquals(listOf("Ночной город", "Ночной город"), made.map { it["title"] })
        // model_name is the value launchAt saved, so the model chosen in Settings travels with the
        // request.
        assertEquals(listOf("synthwave, female vocals", "chirp-crow", "f"), listOf("tags", "model_name", "vocal_gender").map { made[0][it] })

        rule.onNodeWithText("Библиотека").performClick()
        // The rows first show as generating; the count only appears after the server reports the
        // songs finished, which can take up to 20 s of real time.
        Stand.waitShown(rule, "генерируется")
        Stand.until(rule, 20_000) { TestApp.texts(rule).contains("2 треков") }
        // Once the count shows, both songs must be complete on the server and the app must have
        // posted the ready notification.
        assertTrue(stub.songs().all { it["status"] == "complete" })
        assertTrue(Stand.notified("Трек готов"))

        // The song's synthesised WAV plays (the audio track plays it in real time).
        rule.onAllNodesWithContentDescription("Слушать").onFirst().performClick()
        // Each check moves the main looper on by 200 ms so progress updates posted there run,
        // while ClockAudioTrack counts wall-clock time, so 2 000 ms of position takes about two
        // real seconds.
        Stand.until(rule, 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Stand.player().state.value.positionMs >= 2_000
        }
        // The player's title comes from the song row the button belongs to.
        assertEquals("Ночной город", Stand.player().state.value.title)
        // Two seconds into a track the screen reports as six seconds long.
        Stand.waitShown(rule, "0:02 / 0:06")
    }

    @Test fun captchaAnswerOpensTheSunoTabFilledIn() {
        // Set before launch, so the first generate call is already answered with a captcha.
        stub.captcha.set(true)
        launchAt()
        Stand.send("Текст", "rock", "Капча")
        Stand.waitShown(rule, "Suno попросил капчу")
        val web = shadowOf(SunoWeb.get(TestApp.context))
        // Either of the two outcomes passes: the Suno web view loaded a URL under CREATE_URL, or
        // it ran JavaScript that contains the title "Капча".
        assertTrue(web.lastLoadedUrl.startsWith(SunoWeb.CREATE_URL) || web.lastEvaluatedJavascript.contains("Капча"))
        // A captcha answer must leave the server with no songs.
        assertTrue(stub.songs().isEmpty())
    }

    /**
     * No launchAt here: the library has to hold a song before the app starts.
     */
    @Test fun studioSheetStemsConcatExtendAndCoverEachAddSongs() {
        Stand.enter(stub)
        val settings = SettingsStore(TestApp.context)
        // The voice is saved before ApiClient is built, so the cover request later carries its
        // persona_id.
        settings.setVoice(Persona("vox-alto", "Альт", "vox", null, null, null))
        runBlocking {
            val api = ApiClient(settings)
            // generate returns the new songs; songs(ids) then fetches them by id. These are the
            // two "gen" rows counted below.
            api.songs(api.generate(GenerateRequest(custom = true, lyrics = "ля", tags = "rock", title = "Старт")).map { it.id })
        }
        TestApp.launch()
        rule.onNodeWithText("Библиотека").performClick()
        // Runs one studio action on the top row. It waits until nothing reads "в работе" and a
        // track count is shown, so the previous action's songs have landed. It then scrolls to
        // index 0, opens the first row's menu, waits up to 5 s for the entry, clicks it, runs fill
        // for any dialog and waits for the confirmation text.
        fun onTop(action: String, done: String, fill: () -> Unit = {}) {
            Stand.until(rule, 20_000) { TestApp.texts(rule).none { it.contains("в работе") } && Stand.shown(rule, "треков") }
            // New songs land above the rows in view, so the user scrolls up to them.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.onAllNodesWithContentDescription("Действия с треком").onFirst().performClick()
            Stand.until(rule, 5_000) { rule.onAllNodesWithText(action).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(action).performClick()
            fill()
            Stand.waitShown(rule, done)
        }
        onTop("Разделить на дорожки", "Разделение на дорожки запущено")
        onTop("Склеить в целую песню", "Склеиваю в целую песню")
        onTop("Продлить", "Продление запущено") {
            rule.onNode(hasSetTextAction() and hasText("С какой секунды")).performTextReplacement("3")
            rule.onNode(hasSetTextAction() and hasText("Текст продолжения")).performTextReplacement("и дальше")
            // onNodeWithText needs exactly one match, so by now only the dialog's confirm button
            // carries this label.
            rule.onNodeWithText("Продлить").performScrollTo().performClick()
        }
        onTop("Кавер", "Кавер запущен") { rule.onNodeWithText("Создать кавер").performScrollTo().performClick() }

        // Worked count: 2 gen from the seed, then stem 2, concat 1, extend 2 and cover 2, which
        // makes 9 songs, the "9 треков" awaited at the end.
        val byType = stub.songs().groupBy { it["type"] }
        assertEquals(mapOf("cover" to 2, "extend" to 2, "concat" to 1, "stem" to 2, "gen" to 2), byType.mapValues { it.value.size })
        assertEquals(listOf(3.0, "и дальше"), listOf((byType["extend"]!![0]["continue_at"] as Number).toDouble(), byType["extend"]!![0]["prompt"]))
        // Only the cover request is checked for the voice saved before launch.
        assertEquals("vox-alto", byType["cover"]!![0]["persona_id"])
        Stand.until(rule, 20_000) { TestApp.texts(rule).contains("9 треков") }
    }
}
