/*
 * Exercises the app's Player through its Compose mini player and its playback notification tagged
 * "player". The test files are written with wav, and ClockAudioTrack makes playback take real
 * time, so positions advance while until steps the clock. The tests cover play, pause, resume,
 * close, the notification's buttons, seeking with the slider, playing a local HTTP URL and the
 * error shown for a file that cannot be decoded.
 */
package com.ixvania.player

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.audio.Player
import com.ixvania.notify.Notifier
import com.sun.net.httpserver.HttpServer
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player, the mini player over it and the playback notification (either flavour). */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ClockAudioTrack::class])
class PlayerTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * These are getters, so player and state are read again on each use; state always gives the
     * current value.
     */
    private val app get() = TestApp.context
    private val player: Player get() = EntryPointAccessors.fromApplication(app, Notifier.PlayerEntry::class.java).player()
    private val state get() = player.state.value

    /**
     * Only the active notification tagged "player" counts; null means the player's notification is
     * gone.
     */
    private fun note(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .activeNotifications.firstOrNull { it.tag == "player" }?.notification
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Every call rewrites the same file with a tone of the given length.
     */
    private fun take(seconds: Int) = wav(File(app.filesDir, "recordings/take.wav"), seconds).absolutePath

    @Test fun miniPlayerPlaysPausesAndCloses() {
        TestApp.storeState()
        TestApp.launch()
        player.play(take(7), "Моя запись")
        until { state.positionMs >= 1500 }
        val texts = TestApp.texts(rule)
        assertTrue(texts.toString(), "Моя запись" in texts)
        // The regex allows 1 to 6 seconds, because time keeps passing between the wait and this
        // read.
        assertTrue(texts.toString(), texts.any { Regex("0:0[1-6] / 0:07").matches(it) })
        assertEquals("Моя запись", note()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("играет", note()!!.text())

        rule.onNodeWithContentDescription("Пауза").performClick()
        until { !state.playing }
        // The position is captured after the pause; the notification update is awaited before the
        // position is checked again, so a frozen clock is tested over a real interval.
        val at = state.positionMs
        until { note()?.text() == "пауза" }
        assertEquals(at, state.positionMs)

        rule.onNodeWithContentDescription("Играть").performClick()
        until { state.playing && state.positionMs > at }

        rule.onNodeWithContentDescription("Закрыть плеер").performClick()
        until { state.source == null }
        assertFalse("Моя запись" in TestApp.texts(rule))
        assertNull(note())
    }

    /** The notification's buttons reach the app's Player through the manifest's receiver. */
    @Test fun notificationButtonsToggleAndClose() {
        // Only Notifier.init runs and no activity is launched, so the buttons reach Player through
        // the broadcast receiver alone.
        Notifier.init(app)
        player.play(take(5), "Моя запись")
        until { state.playing }
        assertEquals(listOf("Пауза", "Закрыть"), note()!!.actions.map { it.title.toString() })
        // actions[0] toggles playback, and its title flips between "Пауза" and "Играть".
        note()!!.actions[0].actionIntent.send()
        until { !state.playing && note()?.actions?.first()?.title == "Играть" }
        note()!!.actions[0].actionIntent.send()
        until { state.playing }
        note()!!.actions[1].actionIntent.send()
        until { state.source == null && note() == null }
    }

    @Test fun seekingWithTheSliderMovesTheTime() {
        TestApp.storeState()
        TestApp.launch()
        player.play(take(7), "Моя запись")
        until { state.playing }
        rule.onNodeWithContentDescription("Пауза").performClick()
        until { !state.playing }
        // SetProgress takes milliseconds, so 5 000f means the five-second mark.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5_000f) }
        // Checked at once with no wait, so the seek must update state directly.
        assertEquals(5_000, state.positionMs)
        assertTrue("0:05 / 0:07" in TestApp.texts(rule))
        player.toggle()
        until { state.playing && state.positionMs > 5_000 }
    }

    @Test fun playsAnHttpUrl() {
        val body = File(take(2)).readBytes()
        // Port 0 gives a free port; the Content-Length header is set to the WAV's size.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/song.wav") { ex ->
                ex.responseHeaders.add("Content-Type", "audio/wav")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            player.play("http://127.0.0.1:${server.address.port}/song.wav", "Песня")
            until { state.playing }
            // A two-second WAV reports exactly 2 000 ms.
            assertEquals(2_000, state.durationMs)
            assertNull(state.error)
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread do not
            // leak.
            server.stop(0)
        }
    }

    @Test fun unplayableFileShowsTheError() {
        TestApp.storeState()
        TestApp.launch()
        // Plain text in a .wav file, so decoding fails.
        val bad = File(app.filesDir, "bad.wav").apply { writeText("не звук") }
        player.play(bad.absolutePath, "Сломанный")
        until { state.error != null }
        assertFalse(state.playing || state.loading)
        val error = state.error!!
        // The message starts with a fixed prefix followed by the error code's name.
        assertTrue(error, error.startsWith("Не удалось воспроизвести: ERROR_CODE_"))
        assertTrue(error in TestApp.texts(rule))
        // The same message replaces the notification's text.
        assertEquals(error, note()!!.text())
    }
}
