/*
 * Exercises the voice recorder through the real UI and on its own. Robolectric's ShadowAudioRecord
 * is fed PacedMic or a custom source, so each test controls what the microphone returns. Tests
 * wait with until or awaitIdle for the recorder's state flow to settle. Every finished take is
 * checked as a 44-byte-header WAV file.
 */
package com.ixvania.audio

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.player.PacedMic
import com.ixvania.player.until
import com.ixvania.player.wavHeader
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The voice recorder, from the Voices tab of either flavour and on its own. */
@RunWith(AndroidJUnit4::class)
class VoiceRecorderTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = TestApp.context

    /**
     * Checks a 44-byte WAV header against the file: the RIFF size is length minus 8, the data size
     * is length minus 44, and two bytes go per sample at SAMPLE_RATE. The duration is
     * data*1000/byteRate; for example, 224000 data bytes at 32000 bytes/s give 7000 ms, which must
     * fall within the given range.
     */
    private fun assertWav(file: File, fromMs: Long, toMs: Long) {
        val (riff, byteRate, data) = wavHeader(file)
        assertEquals(file.length() - 8, riff.toLong())
        assertEquals(file.length() - 44, data.toLong())
        assertEquals(VoiceRecorder.SAMPLE_RATE * 2, byteRate)
        val ms = data * 1000L / byteRate
        assertTrue("$ms ms", ms in fromMs..toMs)
    }

    @Test fun recordsAboutSevenSecondsAndPreviewsThem() {
        // Saved state skips onboarding. The permission grant lets recording start without a
        // prompt.
        TestApp.storeState()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { PacedMic() }
        TestApp.launch()
        rule.onNodeWithText("Голоса").performClick()
        // The button's semantics id is kept, so the second click reaches the same node later,
        // whatever its description has become.
        val button = rule.onNodeWithContentDescription("Записать").performScrollTo().fetchSemanticsNode().id
        rule.onNodeWithContentDescription("Записать").performClick()
        val started = System.currentTimeMillis()
        // This waits on wall-clock time, because PacedMic supplies audio in real time.
        until { System.currentTimeMillis() - started >= 7_000 }
        rule.onNode(SemanticsMatcher("record button") { it.id == button }).performClick()
        until { rule.onAllNodesWithText("ЗАПИСАНО").fetchSemanticsNodes().isNotEmpty() }

        val take = File(app.filesDir, "recordings").listFiles()!!.single()
        // The 6.5–7.8 s range allows for delay between the clicks and the recorder actually
        // starting and stopping.
        assertWav(take, 6_500, 7_800)
        // Either 0:07 or 0:06 is accepted, depending on where the elapsed time is rounded.
        assertTrue(TestApp.texts(rule).any { it == "0:07" || it == "0:06" })

        rule.onNodeWithContentDescription("Прослушать").performScrollTo().performClick()
        // Preview has started once "Моя запись" appears.
        until { rule.onAllNodesWithText("Моя запись").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * With a 1200 ms cap, the recorder stops by itself; awaitIdle returns after that, and the file
     * holds about 1.1–1.5 s.
     */
    @Test fun capStopsTheRecording() {
        ShadowAudioRecord.setSourceProvider { PacedMic() }
        val rec = VoiceRecorder(app)
        rec.start(maxDurationMs = 1_200)
        runBlocking { rec.awaitIdle() }
        val s = rec.state.value
        assertFalse(s.recording)
        assertTrue(s.elapsedMs >= 1_200)
        assertWav(s.file!!, 1_100, 1_500)
    }

    /** Each buffer's peak becomes the level; the waveform keeps the last 120 of them. */
    @Test fun levelsFollowTheLoudnessOfEachBuffer() {
        var reads = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(1)
                    reads++
                    data.fill(0, offset, offset + size)
                    // Each buffer is zero except its first sample, reads*64, capped at 32767. So
                    // the 10th read peaks at 640, a level of 640/32768 ≈ 0.0195.
                    data[offset] = (reads * 64).coerceAtMost(32_767).toShort()
                    return size
                }
            }
        }
        val rec = VoiceRecorder(app)
        rec.start(maxDurationMs = 800)
        runBlocking { rec.awaitIdle() }
        val levels = rec.state.value.levels
        // More than 120 reads means the waveform has overflowed and been trimmed to its last 120
        // levels.
        assertTrue("$reads reads", reads > 120)
        assertEquals(120, levels.size)
        assertEquals(minOf(reads * 64, 32_767) / 32768f, levels.last(), 1e-6f)
        // Peaks grow with every read, so the kept levels can only rise.
        assertTrue(levels.zipWithNext().all { (a, b) -> b >= a })
        // After the recording stops, the live level drops back to 0.
        assertEquals(0f, rec.state.value.level)
    }

    /** From its third read on, the microphone throws, or answers with an error code as when another app takes it. */
    @Test fun aFailingMicrophoneEndsWithAnError() {
        // Each case pairs a failure with the exact error text expected: a thrown message, or the
        // returned code shown as a number.
        for ((failure, error) in listOf<Pair<() -> Int, String>>(
            { throw IllegalStateException("микрофон отключён") } to "Ошибка записи: микрофон отключён",
            { AudioRecord.ERROR_DEAD_OBJECT } to "Ошибка записи: микрофон вернул код -6",
        )) {
            var reads = 0
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                        Thread.sleep(20)
                        // The first two reads succeed, so the failure happens mid-recording, not
                        // at start.
                        return if (++reads >= 3) failure() else size
                    }
                }
            }
            val rec = VoiceRecorder(app)
            rec.start()
            // The 5 s timeout bounds the wait. stop in finally keeps a recorder that did not end
            // from reading into the next case.
            try { runBlocking { withTimeout(5_000) { rec.awaitIdle() } } } finally { rec.stop() }
            assertEquals(error, rec.state.value.error)
            assertFalse(rec.state.value.recording)
            // A failed take leaves no file in the state.
            assertNull(rec.state.value.file)
        }
    }

    @Test fun resetThrowsTheTakeAway() {
        ShadowAudioRecord.setSourceProvider { PacedMic() }
        val rec = VoiceRecorder(app)
        rec.start()
        val file = rec.state.value.file!!
        until { rec.state.value.elapsedMs > 0 }
        // reset returns the state to its defaults at once; deleting the file may finish later,
        // hence the until.
        rec.reset()
        assertEquals(VoiceRecorder.State(), rec.state.value)
        until { !file.exists() }
    }
}
