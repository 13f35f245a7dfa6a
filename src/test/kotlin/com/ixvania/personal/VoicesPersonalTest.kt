/*
 * Walks the Voices screen against a SunoStub server with a microphone fed by ShadowAudioRecord.
 * The test picks the server's "Альт" voice, records about seven seconds, uploads it, makes a cover
 * and an extension from the upload, and finally sends from Producer. It checks each request's
 * fields on the server, including that the chosen voice's persona_id goes with the send. The order
 * of steps matters, because each one builds on the server songs made by the step before.
 */
package com.ixvania.personal

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.data.SettingsStore
import com.ixvania.ui.producer.ProducerWeb
import java.time.Duration
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Voices from the server, choose one, record 7 s, upload, make a song and extend it; the voice goes with the next Producer send. */
@RunWith(AndroidJUnit4::class)
class VoicesPersonalTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = Stand.start()

    /**
     * The microphone source is global to ShadowAudioRecord, so it is cleared to keep the hum out
     * of later tests.
     */
    @After fun stop() { stub.stop(); ShadowAudioRecord.clearSource() }

    /** A microphone that hears a 220 Hz hum, delivered at the pace a real one would, its first buffer 100 ms late. */
    private fun hummingMic() = ShadowAudioRecord.setSource(
        object : ShadowAudioRecord.AudioRecordSource {
            // t counts samples across calls, so the sine wave continues from one buffer to the
            // next.
            var t = 0L
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleep time for a buffer: 4 410 samples give 4410·1000/44100 = 100 ms. The first
                // call (t == 0) adds 100 ms more.
                Thread.sleep(size * 1000L / 44_100 + if (t == 0L) 100 else 0)
                // Each sample is 8000·sin(2π·220·t/44100), a 220 Hz tone well inside the 16-bit
                // range.
                for (i in 0 until size) data[offset + i] = (8000 * sin(2 * Math.PI * 220 * t++ / 44_100)).toInt().toShort()
                return size
            }
        }
    )

    @Test fun recordUploadMakeASongAndSendWithTheChosenVoice() {
        Stand.enter(stub)
        // Granted before launch so that pressing record starts at once, with no permission dialog.
        shadowOf(TestApp.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hummingMic()
        TestApp.launch()
        rule.onNodeWithText("Голоса").performClick()
        // The suno.com page never answers under Robolectric: its 30 s wait runs out, the server's voices stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        Stand.waitShown(rule, "Альт")
        rule.onNodeWithText("Альт").performClick()
        // Tapping a voice saves its id, so the wait reads the store rather than the screen.
        Stand.until(rule) { SettingsStore(TestApp.context).current.voiceId == "vox-alto" }

        // Snackbars cover the lower buttons here, so they are pressed through their click action, as accessibility does.
        val id = rule.onNodeWithContentDescription("Записать").performScrollTo().fetchSemanticsNode().id
        val record = rule.onNode(SemanticsMatcher("record button") { it.id == id })
        record.performSemanticsAction(SemanticsActions.OnClick)
        // The timer reaching "0:07" means seven seconds are recorded; the second press stops
        // recording.
        Stand.waitShown(rule, "0:07", 20_000)
        record.performSemanticsAction(SemanticsActions.OnClick)
        Stand.waitShown(rule, "Загрузить в Suno")
        rule.onNodeWithText("Загрузить").performScrollTo().performClick()
        Stand.waitShown(rule, "clip ")
        val upload = stub.songs().single { it["type"] == "upload" }
        // The range allows for the time between the timer reaching 0:07 and the stop press.
        assertTrue("7 s of WAV uploaded", (upload["duration"] as Number).toDouble() in 7.0..8.0)
        assertTrue(Stand.shown(rule, "clip ${upload["id"]}"))

        rule.onNode(hasSetTextAction() and hasText("Стиль: жанр, инструменты, настроение")).performScrollTo().performTextReplacement("folk, guitar")
        rule.onNodeWithText("Создать песню").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // A cover makes two songs; the test waits for both before reading the first.
        Stand.until(rule) { stub.songs().count { it["type"] == "cover" } == 2 }
        val cover = stub.songs().first { it["type"] == "cover" }
        // The cover is built from the uploaded clip with the style typed above.
        assertEquals(listOf(upload["id"], "folk, guitar", 65L), listOf(cover["source_id"], cover["tags"], cover["audio_weight"]))
        Stand.waitShown(rule, "треков")  // onCreated opened the library

        // «Продолжить» sends the recorder's clock, which the late first buffer put past the end of the samples.
        rule.onNodeWithText("Голоса").performClick()
        rule.onNodeWithText("Продолжить").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasSetTextAction() and hasText("Название песни")).performScrollTo().performTextReplacement("Моё продолжение")
        rule.onNode(hasSetTextAction() and hasText("Текст продолжения")).performScrollTo().performTextReplacement("И дальше пою")
        rule.onNodeWithText("Создать песню").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        Stand.until(rule) { stub.songs().count { it["type"] == "extend" } == 2 }
        val extend = stub.songs().first { it["type"] == "extend" }
        // continue_at equals the upload's duration, and instrumental is false because lyrics were
        // given.
        assertEquals(listOf(upload["id"], upload["duration"], "И дальше пою", false),
            listOf(extend["source_id"], extend["continue_at"], extend["prompt"], extend["instrumental"]))
        Stand.waitShown(rule, "Моё продолжение")

        rule.onNodeWithText("Продюсер").performClick()
        // The send waits until the Producer web view is attached to the window again, since it is
        // called through that view's bridge.
        Stand.until(rule) { ProducerWeb.peek()?.isAttachedToWindow == true }
        Stand.send("Слова", "pop", "С голосом")
        Stand.until(rule) { stub.songs().any { it["title"] == "С голосом" } }
        // The voice picked in Voices travels with a Producer send as its persona_id.
        assertEquals("vox-alto", stub.songs().first { it["title"] == "С голосом" }["persona_id"])
    }
}
