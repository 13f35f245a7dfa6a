/*
 * Drives the video-mode bridge that VideoWeb's WebView exposes to page script as "AndroidGem",
 * calling its methods by reflection the way the page would. It then reads each answer back from
 * the JavaScript the bridge last evaluated on that WebView. Every test starts by clearing the
 * cached web objects, storing video mode and launching MainActivity. Only the most recent script
 * is visible, so where two calls are in flight the later reply must be read first. Files reach the
 * bridge through begin and chunk under a transfer id, which later calls name as "tid" or in
 * "files".
 */
package com.ixvania.video

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.MainActivity
import com.ixvania.TestApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Video mode: the page's AndroidGem calls, driven as the page would make them. */
@RunWith(AndroidJUnit4::class)
class VideoStoreTest {
    /**
     * An empty rule launches nothing itself; the activity comes from TestApp.launch, and the rule
     * only finds nodes in its Compose content and waits for it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() {
        // The web objects keep their WebView, and the Application it was made with, for the whole
        // process; every test has a new Application, so they start over.
        listOf(VideoWeb, GeminiWeb).forEach { o ->
            o.javaClass.getDeclaredField("web").apply { isAccessible = true }.set(o, null)
        }
        // The state is stored before the next line creates the activity.
        TestApp.storeState(mode = "video")
        scenario = TestApp.launch()
        // Lets the first composition finish, so tests can query tabs and call the bridge straight
        // away.
        rule.waitForIdle()
    }

    /**
     * Looked up again on every use, so it always belongs to the WebView created for this test
     * after start cleared the old one.
     */
    private val gem: Any get() = shadowOf(VideoWeb.peek()).getJavascriptInterface("AndroidGem")

    /**
     * Asks for a method with exactly args.size String parameters. For example, gem("chunk", tid,
     * data) only finds chunk(String, String).
     */
    private fun gem(method: String, vararg args: String) {
        gem.javaClass.getMethod(method, *Array(args.size) { String::class.java })
            .apply { isAccessible = true }.invoke(gem, *args)
    }

    /**
     * With nothing evaluated yet this gives an empty string, which the reply regex simply fails to
     * match.
     */
    private fun lastJs(): String = shadowOf(VideoWeb.peek()).lastEvaluatedJavascript.orEmpty()

    /** The page's `__gemReply(id, ok, data)` for [id], waiting for worker threads. */
    private fun reply(id: String, after: Duration = Duration.ZERO): Pair<Boolean, JSONObject?> {
        // Advances the main looper's clock by after, so delayed timeouts such as a 60 s wait fire
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(after)
        // Up to 300 rounds with a 10 ms sleep, about 3 s of real time, for worker threads to post
        // their reply to the main thread.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // For `__gemReply("s1", true, null)` the groups are s1, true and null. The id match is
            // lazy, while the data group runs to the last ")".
            val m = Regex("""__gemReply\("(.*?)", (true|false), (.*)\)$""").find(lastJs())
            // A reply to another id does not count here: it keeps polling until this id's reply is
            // the last script or the rounds run out.
            if (m != null && m.groupValues[1] == id) {
                val data = m.groupValues[3]
                return (m.groupValues[2] == "true") to (if (data == "null") null else JSONObject(data))
            }
            Thread.sleep(10)
        }
        fail("no reply for $id; last: ${lastJs()}")
        // Not reached, since fail throws; it only gives the function a value of type Nothing.
        error("")
    }

    private fun call(id: String, method: String, args: JSONObject = JSONObject()) = gem("call", id, method, args.toString())

    /**
     * Selectable is required because the same label can also appear on nodes that are not tabs.
     */
    private fun tab(text: String) = rule.onNode(hasText(text) and isSelectable())

    private fun upload(tid: String, bytes: ByteArray) {
        // Opens the transfer under tid before any chunk; the three-byte split needs bytes of at
        // least that length.
        gem("begin", tid, "clip.mp4", "video/mp4")
        // Two chunks, each decoded on its own, as the page sends them.
        gem("chunk", tid, Base64.encodeToString(bytes, 0, 3, Base64.NO_WRAP))
        gem("chunk", tid, Base64.encodeToString(bytes, 3, bytes.size - 3, Base64.NO_WRAP))
    }

    @Test fun showSwitchesModeTabAndGeminiOverlay() {
        call("s1", "show", JSONObject().put("tab", "suno"))
        // A successful show answers ok with data null.
        assertEquals(true to null, reply("s1"))
        rule.onNode(hasText("Музыка") and isSelectable()).assertIsSelected()
        tab("Suno").assertIsSelected()

        call("s2", "show", JSONObject().put("tab", "library"))
        reply("s2")
        tab("Библиотека").assertIsSelected()

        call("s3", "show", JSONObject().put("tab", "clip"))
        reply("s3")
        rule.onNode(hasText("Видео") and isSelectable()).assertIsSelected()
        tab("Клип").assertIsSelected()

        // "gemini" opens the login overlay; back closes it and asks the page to refresh.
        call("s4", "show", JSONObject().put("tab", "gemini"))
        reply("s4")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        // The refresh script has to be the very last one evaluated, so nothing else may run after
        // back closes the overlay.
        assertEquals("window.__gemRefresh&&window.__gemRefresh()", lastJs())
        scenario.onActivity { assertFalse(it.isFinishing) }
    }

    /**
     * The first back from the pricing tab only returns to the clip tab; the second finishes the
     * activity.
     */
    @Test fun backFromProReturnsToClipThenFinishes() {
        tab("Тарифы").performClick()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("Клип").assertIsSelected()
        scenario.onActivity { assertFalse(it.isFinishing); it.onBackPressedDispatcher.onBackPressed() }
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun geminiStateAnswersAState() {
        call("g", "geminiState")
        val (ok, data) = reply("g")
        assertTrue(ok)
        // Any of the three states passes; the test only checks that geminiState answers with one.
        assertTrue(data!!.getString("state") in setOf("loading", "ok", "login"))
    }

    @Test fun geminiWithoutPageAnswersErrorAndASecondRunIsBusy() {
        val job = JSONObject().put("text", "кот в космосе").put("tool", "image").put("expect", "image")
        call("r1", "gemini", JSONObject().put("job", job))
        // Issued while r1 is still waiting, so r2's BUSY reply is the last script and is read
        // before r1's.
        call("r2", "gemini", JSONObject().put("job", job))
        assertEquals("BUSY", reply("r2").second!!.getString("error"))
        // The Gemini page never finishes loading here: after its 60 s wait the first run gives up.
        val (ok, data) = reply("r1", Duration.ofSeconds(62))
        assertFalse(ok)
        assertEquals("NO_PAGE", data!!.getString("error"))
        assertEquals(0, data.getJSONArray("media").length())
    }

    @Test fun saveStoresUploadedBytesUnderMoviesGemProducer() {
        // MediaStore stand-in: Robolectric numbers this test's first insert 1; its bytes land in out.
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(TestApp.context.contentResolver)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), out)
        val bytes = "not really a clip".toByteArray()
        upload("t1", bytes)
        call("v", "save", JSONObject().put("tid", "t1").put("name", "clip.mp4"))
        val (ok, data) = reply("v")
        assertTrue(ok)
        // The reply names the folder by its display path, while the stored RELATIVE_PATH below is
        // "Movies/GEM Producer".
        assertEquals("Фильмы/GEM Producer/clip.mp4", data!!.getString("where"))
        assertEquals(String(bytes), out.toString())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Movies/GEM Producer", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The upload is used up: saving it again has nothing to save.
        call("v2", "save", JSONObject().put("tid", "t1"))
        assertEquals(false to "NO_DATA", reply("v2").let { it.first to it.second!!.getString("error") })
    }

    @Test fun unknownMethodAnswersUnknownMethod() {
        call("u", "teleport", JSONObject().put("x", 1))
        assertEquals(false to "UNKNOWN_METHOD", reply("u").let { it.first to it.second!!.getString("error") })
    }

    @Test fun geminiTakesAttachmentsOnce() {
        upload("a1", "attached".toByteArray())
        // The run is given the upload a1; after it gives up, a1 is gone, so the save below finds
        // NO_DATA.
        call("r", "gemini", JSONObject().put("job", JSONObject().put("text", "x")).put("files", org.json.JSONArray().put("a1")))
        reply("r", Duration.ofSeconds(62))
        call("s", "save", JSONObject().put("tid", "a1"))
        assertEquals("NO_DATA", reply("s").second!!.getString("error"))
    }

    @Test fun releaseDeletesOnlyInsideTheMediaFolder() {
        val dir = GeminiWeb.mediaDir(TestApp.context)
        val clip = File(dir, "a.mp4").apply { writeText("x") }
        val outside = File(dir.parentFile, "keep.txt").apply { writeText("x") }
        // The "../" leads out of the media folder; the call still answers ok but deletes nothing
        // there.
        call("d1", "release", JSONObject().put("url", "https://appassets.androidplatform.net/gemfiles/../keep.txt"))
        assertEquals(true to null, reply("d1"))
        assertTrue(outside.exists())
        // localUrl gives the URL of a file inside the media folder, so this release does delete
        // it.
        call("d2", "release", JSONObject().put("url", GeminiWeb.localUrl(clip)))
        reply("d2")
        assertFalse(clip.exists())
    }

    @Test fun fetchOfAnUnreachableUrlFails() {
        // Port 1 on loopback, where the test expects no listener, so the download fails.
        call("f", "fetch", JSONObject().put("url", "http://127.0.0.1:1/clip.mp4"))
        assertEquals(false to "DOWNLOAD_FAILED", reply("f").let { it.first to it.second!!.getString("error") })
    }

    @Test fun sunoWithoutItsPageAnswersError() {
        call("p", "suno", JSONObject().put("path", "/api/feed/v2?page=0"))
        // The 25 s advance lets the bridge's wait for the missing page run out. This reply carries
        // its code under "__error", not "error".
        val (ok, data) = reply("p", Duration.ofSeconds(25))
        assertFalse(ok)
        assertEquals("NO_PAGE", data!!.getString("__error"))
    }
}
