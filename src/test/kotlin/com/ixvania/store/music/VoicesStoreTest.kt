/*
 * Drives the Voices tab of a launched MainActivity, with SunoPage answering the voices call. The
 * tests check the error and retry, a chosen voice kept across a relaunch, and recording from a
 * simulated microphone into the mini player. They also check importing a file, uploading it and
 * opening a cover on the Suno tab. Setup resets shared state, launches and opens the tab, which
 * leaves its voices call pending.
 */
package com.ixvania.store.music

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.MainActivity
import com.ixvania.TestApp
import com.ixvania.store.SunoWeb
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

/** Voices tab: the account's voices and the voice recording, from the music-mode start. */
@RunWith(AndroidJUnit4::class)
class VoicesStoreTest {
    @get:Rule val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * An account plus one live persona and one trashed persona, which the tab must hide.
     */
    private val voices = """{"__account":"me@mail.ru","personas":[
        {"id":"p1","name":"Альт","persona_type":"","clip":{"id":"c9","image_url":"","metadata":{"tags":"alto"}}},
        {"id":"p2","name":"Корзина","is_trashed":true}]}"""

    @Before fun start() {
        SunoPage.reset()
        TestApp.storeState()
        scenario = TestApp.launch()
        rule.onNodeWithText("Голоса").performClick()
        rule.waitForIdle()
    }

    private fun texts() = TestApp.texts(rule)

    /** Waits for work on other threads (recorder, file import) to show [text]. */
    private fun shows(text: String) = rule.waitUntil(20_000) { text in texts() }

    @Test fun noAnswerFromThePageShowsTheErrorAndRetry() {
        // 21 seconds with no answer pass the voices call's timeout, so the prefixed error and a
        // retry button show.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS)
        assertTrue(texts().toString(), "Голоса Suno: Открой вкладку «Suno» и дождись загрузки" in texts())
        rule.onNodeWithText("Повторить").performClick()
        // Retry shows the loading text and sends exactly one new call.
        assertTrue("Загружаю голоса из Suno…" in texts())
        assertEquals(1, SunoPage.pending)
    }

    @Test fun chosenVoiceSurvivesRelaunch() {
        SunoPage.answer(voices)
        rule.waitForIdle()
        assertTrue("аккаунт me@mail.ru" in texts())
        assertFalse("Корзина" in texts())
        rule.onNodeWithText("Альт").performClick()
        assertEquals("p1", SunoWeb.voiceId)

        scenario.close()
        // With the field cleared, the value seen after relaunch can only come from the app
        // restoring it on launch.
        SunoWeb.voiceId = null // a new process starts without it
        TestApp.launch()
        rule.waitForIdle()
        assertEquals("p1", SunoWeb.voiceId)
    }

    @Test fun recordingPlaysInMiniPlayerAndDeleteClearsIt() {
        shadowOf(TestApp.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that gives sound in real time.
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            // Sleeps for as long as the requested samples last at 44_100 per second, so 4_410
            // shorts sleep 100 ms and the timer follows wall-clock time. It fills a sawtooth from
            // -10_000 to 9_800.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts * 1000L / 44_100)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((i % 100) * 200 - 10_000).toShort()
                return sizeInShorts
            }
        }
        ShadowAudioRecord.setSourceProvider { mic }
        // The record button's node id is kept, so the button is found again by id rather than by
        // description when stopping.
        val record = rule.onNodeWithContentDescription("Записать").performScrollTo().fetchSemanticsNode().id
        rule.onNodeWithContentDescription("Записать").performClick()
        // Records until the timer reads 0:07, past the 6-second minimum that an upload needs.
        shows("0:07")
        rule.onNode(SemanticsMatcher("record button") { it.id == record }).performScrollTo().performClick()
        shows("ЗАПИСАНО")

        rule.onNodeWithContentDescription("Прослушать").performScrollTo().performClick()
        assertTrue(texts().toString(), "Моя запись" in texts())

        rule.onNodeWithContentDescription("Удалить запись").performScrollTo().performClick()
        val after = texts()
        // Deleting puts the recorder back to ready at 0:00 and takes the take out of the mini
        // player.
        assertTrue(after.toString(), "ГОТОВ К ЗАПИСИ" in after && "0:00" in after)
        assertFalse("Моя запись" in after)
    }

    @Test fun uploadedRecordingOpensCoverInSunoTab() {
        SunoPage.answer(voices)
        // The picker is answered with a file URI for a 2_000-byte WAV in the cache directory.
        val wav = File(TestApp.context.cacheDir, "take.wav").apply { writeBytes(ByteArray(2_000)) }
        rule.onNodeWithText("или выбрать аудиофайл с телефона").performScrollTo().performClick()
        scenario.onActivity { a ->
            val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        }
        shows("Загрузить в мой Suno")
        rule.onNodeWithText("Загрузить в мой Suno").performScrollTo().performClick()
        // The upload answer's clip_id is shown on screen and then used for the cover link.
        SunoPage.answer("""{"clip_id":"clip42"}""")
        rule.waitForIdle()
        assertTrue(texts().toString(), "clip clip42" in texts() && "Запись загружена в твой Suno ✓" in texts())

        rule.onNodeWithText("Стиль: жанр, инструменты, настроение").performScrollTo().performTextInput("lo-fi piano")
        rule.mainClock.advanceTimeBy(6_000) // the snackbar goes
        rule.onNodeWithText("Открыть в Suno").performScrollTo().performClick()
        rule.onNodeWithText("Suno").assertIsSelected()
        // The link carries the uploaded clip as remix_clip, the cover remix type and the typed
        // style, with its space encoded as %20.
        assertEquals("https://suno.com/create?remix_clip=clip42&remix_type=cover&style=lo-fi%20piano",
            shadowOf(SunoWeb.get(TestApp.context)).lastLoadedUrl)
    }
}
