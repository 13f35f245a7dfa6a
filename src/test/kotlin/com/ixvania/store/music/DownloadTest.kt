/*
 * Drives the download chain with no JavaScript running. Each test calls SunoDownloader.download or
 * Mp3Converter.convert, then plays the hidden pages' side through SunoPage.call on the CaptureSink
 * and Mp3Bridge interfaces. It then idles Robolectric's main looper so that posted work runs
 * before the assertions on AudioCache files and SunoDownloads state. A collector started in setup
 * records every message SunoDownloads emits, so a test checks the user-facing outcome with
 * said.last(). Setup first resets the process-wide singletons and wipes the cache directory,
 * because they outlive each test.
 */
package com.ixvania.store.music

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.store.AudioCache
import com.ixvania.store.Mp3Converter
import com.ixvania.store.SunoDownloader
import com.ixvania.store.SunoDownloads
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Rules of the download chain: SunoDownloader → CaptureSink → AudioCache → Mp3Converter → save. */
@RunWith(AndroidJUnit4::class)
class DownloadTest {
    /**
     * A getter, so every access reads TestApp.context again instead of keeping one value taken
     * when the test instance was built.
     */
    private val ctx get() = TestApp.context
    /**
     * Every message from SunoDownloads.messages, in order; the tests read the newest with last().
     */
    private val said = mutableListOf<String>()
    private lateinit var listening: Job

    @Before fun start() {
        SunoPage.reset()
        AudioCache.dir(ctx).deleteRecursively()
        // Dispatchers.Unconfined resumes the collector on whichever thread emits, so a message is
        // recorded without the test having to idle a looper for it.
        listening = CoroutineScope(Dispatchers.Unconfined).launch { SunoDownloads.messages.collect { said += it } }
    }

    /**
     * Cancels the collector so that it stops adding to the list of a finished test instance.
     */
    @After fun stop() = listening.cancel()

    /**
     * Gives n bytes of value 1 as Base64 without line breaks, the form a page passes to a chunk
     * call; every 3 bytes become 4 characters, so 50_000 bytes become 66_668 characters.
     */
    private fun b64(n: Int) = Base64.encodeToString(ByteArray(n) { 1 }, Base64.NO_WRAP)

    /**
     * Plays a whole capture as the downloader page would: begin with the byte count, one chunk
     * holding every byte, then done. It idles the main looper afterwards so that anything posted
     * to it runs before the assertions.
     */
    private fun capture(id: String, bytes: Int) {
        val page = SunoDownloader.view.value
        SunoPage.call(page, "CaptureSink", "begin", id, bytes)
        SunoPage.call(page, "CaptureSink", "chunk", id, b64(bytes))
        SunoPage.call(page, "CaptureSink", "done", id)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Says ready first and idles, so the converter can hand its queued job to the page; only then
     * sends begin, a single chunk of MP3 bytes and done for the id.
     */
    private fun convert(id: String, bytes: Int) {
        val page = Mp3Converter.view.value
        SunoPage.call(page, "Mp3Bridge", "ready")
        ShadowLooper.idleMainLooper()
        SunoPage.call(page, "Mp3Bridge", "begin", id)
        SunoPage.call(page, "Mp3Bridge", "chunk", id, b64(bytes))
        SunoPage.call(page, "Mp3Bridge", "done", id)
        ShadowLooper.idleMainLooper()
    }

    /**
     * A 50_000-byte capture counts as a failure: nothing is cached and the failure message goes
     * out. The downloader is also free again, so a second download of the same id starts at once
     * instead of being refused as busy.
     */
    @Test fun smallCaptureIsDroppedAndTheNextDownloadRuns() {
        SunoDownloader.download(ctx, "d1", "Трек")
        // The clip answer carries the audio URL that the downloader page goes on to load.
        SunoPage.answer("""{"audio_url":"https://cdn1.suno.ai/d1.mp3"}""")
        ShadowLooper.idleMainLooper()
        capture("d1", 50_000)
        assertFalse(AudioCache.has(ctx, "d1"))
        assertNull(SunoDownloads.cached["d1"])
        assertEquals("Не удалось скачать «Трек»", said.last())

        SunoDownloader.download(ctx, "d1", "Трек")
        assertEquals("Скачиваю «Трек»…", said.last())
    }

    /**
     * The second download is refused while the first still waits for its clip answer, and only one
     * call is left pending with the page.
     */
    @Test fun oneDownloadAtATime() {
        SunoDownloader.download(ctx, "d1", "Трек")
        SunoDownloader.download(ctx, "d2", "Другой")
        assertEquals("Уже скачиваю другой трек — подожди", said.last())
        assertEquals(1, SunoPage.pending)
    }

    @Test fun cachedClipIsConvertedAndOfferedForSaving() {
        // A 60_000-byte file already in the cache counts as a finished capture, so download makes
        // no fetch and goes straight to conversion.
        AudioCache.file(ctx, "d3").writeBytes(ByteArray(60_000))
        SunoDownloader.download(ctx, "d3", "Трек")
        assertEquals(0, SunoPage.pending) // no fetch for a cached clip
        // 20_000 MP3 bytes are enough: the MP3 is written whole, a save request carrying the title
        // is offered, and the progress entry is removed.
        convert("d3", 20_000)
        assertEquals(20_000L, AudioCache.mp3(ctx, "d3").length())
        assertEquals(SunoDownloads.SaveRequest("d3", "Трек"), SunoDownloads.saveRequest.value)
        assertNull(SunoDownloads.progress["d3"])
    }

    /** The page still converts a job that timed out when the next one begins. */
    @Test fun lateChunksOfATimedOutJobStayOutOfTheNextFile() {
        // Holds each job's id and success flag in the order the converter reports them.
        val done = mutableListOf<Pair<String, Boolean>>()
        for (id in listOf("d5", "d6")) Mp3Converter.convert(ctx, id, {}) { ok, _ -> done += id to ok }
        val page = Mp3Converter.view.value
        SunoPage.call(page, "Mp3Bridge", "ready")
        ShadowLooper.idleMainLooper()
        SunoPage.call(page, "Mp3Bridge", "begin", "d5")
        // Four minutes of idling pass the converter's timeout for d5, which then reports false and
        // lets d6 begin.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES)
        SunoPage.call(page, "Mp3Bridge", "begin", "d6")
        // This d5 chunk arrives while d6 is current; d6's file ends at exactly its own 20_000
        // bytes, which shows the late chunk was kept out.
        SunoPage.call(page, "Mp3Bridge", "chunk", "d5", b64(5_000))
        SunoPage.call(page, "Mp3Bridge", "chunk", "d6", b64(20_000))
        SunoPage.call(page, "Mp3Bridge", "done", "d6")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("d5" to false, "d6" to true), done)
        assertEquals(20_000L, AudioCache.mp3(ctx, "d6").length())
    }

    /**
     * 10_000 MP3 bytes are too few: no MP3 is left in the cache, no save request is made, and the
     * message reports that the m4a was saved instead.
     */
    @Test fun tooSmallMp3FallsBackToTheM4a() {
        AudioCache.file(ctx, "d4").writeBytes(ByteArray(60_000))
        SunoDownloader.download(ctx, "d4", "Трек")
        convert("d4", 10_000)
        assertFalse(AudioCache.mp3(ctx, "d4").exists())
        assertNull(SunoDownloads.saveRequest.value)
        assertEquals("MP3 не получился (пустой файл) — сохранил m4a: Музыка/Suno/Трек.m4a", said.last())
    }
}
