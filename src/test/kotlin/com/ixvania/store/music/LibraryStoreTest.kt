/*
 * Drives the Library tab of a launched MainActivity through the Compose test rule. SunoPage
 * answers each SunoWeb call in place of the Suno page and plays the hidden player, downloader and
 * converter pages. Setup resets shared state, clears the audio cache, launches in store state and
 * opens the tab; that leaves its first feed call pending. The tests cover the feed's error, paging
 * and empty states, player state reported back by the playback page, capture into the cache and
 * hand-off to the converter, and the save dialog that writes the MP3 to a file the user picks.
 */
package com.ixvania.store.music

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.MainActivity
import com.ixvania.TestApp
import com.ixvania.store.AudioCache
import com.ixvania.store.Mp3Converter
import com.ixvania.store.SunoDownloader
import com.ixvania.store.SunoDownloads
import com.ixvania.store.SunoPlayback
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Library tab: the account's feed, playback and download, from the music-mode start. */
@RunWith(AndroidJUnit4::class)
class LibraryStoreTest {
    /**
     * An empty rule, because the activity is started by TestApp.launch rather than by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Kept so that tests can answer save dialogs on the running activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * A complete clip with tags and a 123.4 s duration, and a streaming clip with no duration; the
     * assertions look for the titles and the first clip's tags.
     */
    private val feed = """{"clips":[
        {"id":"c1","title":"Рассвет","status":"complete","image_url":"","metadata":{"tags":"synthwave","duration":123.4}},
        {"id":"c2","title":"Закат","status":"streaming","metadata":{"tags":"lo-fi"}}]}"""

    @Before fun start() {
        SunoPage.reset()
        AudioCache.dir(TestApp.context).deleteRecursively()
        TestApp.storeState()
        scenario = TestApp.launch()
        // Opening the tab sends the feed call that the tests then answer.
        rule.onNodeWithText("Библиотека").performClick()
        rule.waitForIdle()
    }

    private fun texts() = TestApp.texts(rule)

    /** The feed's first page, then the empty one that ends it. */
    private fun loadFeed() {
        // answer needs exactly one waiting call, so the empty page can only be answered after
        // idling lets the list ask for it.
        SunoPage.answer(feed)
        rule.waitForIdle()
        SunoPage.answer("""{"clips":[]}""")
        rule.waitForIdle()
    }

    @Test fun noAnswerFromThePageShowsTheErrorAndRetry() {
        // 21 seconds with no answer pass the feed call's timeout, so the error and a retry button
        // appear; retry removes the button and sends exactly one new call.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS)
        assertTrue(texts().toString(), "Открой вкладку «Suno» и дождись загрузки" in texts())
        rule.onNodeWithText("Повторить").performClick()
        assertFalse("Повторить" in texts())
        assertEquals(1, SunoPage.pending)
    }

    @Test fun feedPagesUntilAnEmptyPage() {
        SunoPage.answer(feed)
        rule.waitForIdle()
        // The count label reflects the two clips, and each row shows its title, with tags for the
        // first clip.
        assertTrue(texts().containsAll(listOf("2 треков", "Рассвет", "synthwave", "Закат")))
        // Both rows are near the end of the list, so the next page is asked for at once.
        SunoPage.answer("""{"clips":[]}""")
        rule.waitForIdle()
        // No call is pending after the empty page, so paging has stopped, and the rows were not
        // added twice.
        assertEquals(0, SunoPage.pending)
        assertEquals(2, texts().count { it == "Рассвет" || it == "Закат" })
    }

    @Test fun emptyFeedShowsEmptyState() {
        SunoPage.answer("""{"clips":[]}""")
        // An empty first page shows the empty state straight away.
        assertTrue(texts().toString(), "Пока пусто" in texts())
    }

    @Test fun playReportsToThePlayer() {
        loadFeed()
        rule.onAllNodesWithContentDescription("Слушать").onFirst().performClick()
        // The player shows a loading label until the clip answer arrives; the audio URL then
        // appears in the HTML loaded into the playback page, with its slashes JSON-escaped.
        assertTrue(texts().toString(), "загрузка…" in texts())
        SunoPage.answer("""{"id":"c1","audio_url":"https://cdn1.suno.ai/c1.mp3"}""")
        rule.waitForIdle()
        val page = SunoPlayback.view.value
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("cdn1.suno.ai\\/c1.mp3"))

        // The two numbers are milliseconds of position and length, shown as 0:05 / 2:03 because
        // 123_000 ms is 2 min 3 s.
        SunoPage.call(page, "SunoPlayer", "state", "c1", true, false, 5_000, 123_000)
        assertTrue(texts().toString(), "0:05 / 2:03" in texts())
        rule.onAllNodesWithContentDescription("Пауза").onFirst().performClick()
        // The pause button works by evaluating the page's toggle call.
        assertTrue(SunoPage.lastJs(page).contains("__sp.toggle()"))
    }

    @Test fun playWithoutLoginShowsWhy() {
        loadFeed()
        rule.onAllNodesWithContentDescription("Слушать").onFirst().performClick()
        // A 401 error answer turns into the login hint instead of playback.
        SunoPage.answer("""{"__error":401}""")
        assertTrue(texts().toString(), "Войди в свой аккаунт во вкладке «Suno»" in texts())
    }

    @Test fun downloadCapturesTheClipIntoTheCache() {
        loadFeed()
        rule.onAllNodesWithContentDescription("Действия с треком").onFirst().performClick()
        rule.onNodeWithText("Скачать MP3").performClick()
        SunoPage.answer("""{"id":"c1","audio_url":"https://cdn1.suno.ai/c1.mp3"}""")
        rule.waitForIdle()

        val page = SunoDownloader.view.value
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("cdn1.suno.ai\\/c1.mp3"))
        // Byte values cycle through 0..255, so the cache file only matches if the chunks are
        // appended in order; chunked(25_000) sends 25_000, 25_000 and then 10_000 bytes.
        val audio = ByteArray(60_000) { it.toByte() }
        SunoPage.call(page, "CaptureSink", "begin", "c1", audio.size)
        audio.toList().chunked(25_000).forEach {
            SunoPage.call(page, "CaptureSink", "chunk", "c1", Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP))
        }
        SunoPage.call(page, "CaptureSink", "done", "c1")
        ShadowLooper.idleMainLooper()

        assertTrue(audio.contentEquals(AudioCache.file(TestApp.context, "c1").readBytes()))
        assertEquals(true, SunoDownloads.cached["c1"])
        // Next the converter page gets the cached file.
        SunoPage.call(Mp3Converter.view.value, "Mp3Bridge", "ready")
        ShadowLooper.idleMainLooper()
        assertEquals("convertToMp3(\"c1\", \"https:\\/\\/appassets.androidplatform.net\\/audio\\/c1.m4a\", 192)",
            SunoPage.lastJs(Mp3Converter.view.value))
    }

    /** Answers the save dialog DownloadSaveHost opened for [fileName] with [result]. */
    private fun answerSaveDialog(fileName: String, result: Int, file: File?) = scenario.onActivity { a ->
        val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
        // Started activities are drained until the create-document intent, which skips anything
        // started earlier; the suggested name and the MP3 MIME type are then checked.
        assertEquals(fileName, asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("audio/mpeg", asked.intent.type)
        // A null file sends no result intent, the way a cancelled picker answers.
        shadowOf(a).receiveResult(asked.intent, result, file?.let { Intent().setData(Uri.fromFile(it)) })
    }

    @Test fun mp3IsWrittenToTheChosenFile() {
        val mp3 = ByteArray(20_000) { (it * 7).toByte() }
        AudioCache.mp3(TestApp.context, "c1").writeBytes(mp3)
        SunoDownloads.requestSave("c1", "AC/DC: live")
        rule.waitForIdle()
        val chosen = File(TestApp.context.cacheDir, "chosen.mp3")
        // The title "AC/DC: live" becomes "AC DC  live.mp3": the slash and the colon each become a
        // space, and the colon's space next to the existing one leaves two.
        answerSaveDialog("AC DC  live.mp3", Activity.RESULT_OK, chosen)
        // The copy finishes asynchronously, so the test waits up to 10 s for the saved message
        // before reading the file.
        rule.waitUntil(10_000) { "Сохранено: AC DC  live.mp3" in texts() }
        assertArrayEquals(mp3, chosen.readBytes())
    }

    @Test fun cancelledSaveDialogSaysSo() {
        SunoDownloads.requestSave("c1", "Рассвет")
        rule.waitForIdle()
        // Cancelling the dialog still checks the suggested name, taken from the title plus .mp3.
        answerSaveDialog("Рассвет.mp3", Activity.RESULT_CANCELED, null)
        assertTrue(texts().toString(), "Сохранение отменено" in texts())
    }
}
