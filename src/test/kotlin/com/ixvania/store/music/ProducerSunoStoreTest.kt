/*
 * Checks the path from the bundled producer page to the Suno tab of a launched MainActivity.
 * SunoPage calls the producer WebView's AndroidSuno interface as the page script would. The tests
 * then check the tab selection, the URL loaded and the JavaScript evaluated in the Suno WebView,
 * and the result reported back to the producer page. Other tests cover the producer asset and the
 * Suno tab's WebChromeClient: load progress, the microphone permission through the system dialog,
 * and file inputs through the system picker. Setup resets shared state before each launch.
 */
package com.ixvania.store.music

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.MainActivity
import com.ixvania.TestApp
import com.ixvania.store.SunoWeb
import com.ixvania.ui.producer.ProducerWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Producer → Suno, from the store start in music mode. */
@RunWith(AndroidJUnit4::class)
class ProducerSunoStoreTest {
    @get:Rule val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The JSON the producer page sends; its start is looked for inside the delivery script
     * evaluated in the Suno WebView.
     */
    private val payload = """{"lyrics":"[Verse] огни","style":"synthpop","exclude":"drums","title":"Ночь","vocalGender":"female"}"""

    @Before fun start() {
        SunoPage.reset()
        TestApp.storeState()
        scenario = TestApp.launch()
        rule.waitForIdle()
    }

    /**
     * Idles after the call, so the tab switch and the WebView loads have run before the
     * assertions.
     */
    private fun send(json: String) {
        SunoPage.call(ProducerWeb.peek(), "AndroidSuno", "send", json)
        rule.waitForIdle()
    }

    @Test fun sendOpensSunoTabWithThePayload() {
        send(payload)
        rule.onNodeWithText("Suno").assertIsSelected()
        val suno = SunoWeb.get(TestApp.context)
        assertTrue(suno.isAttachedToWindow)
        // Sending attaches the Suno WebView and loads the create URL in it.
        assertEquals(SunoWeb.CREATE_URL, shadowOf(suno).lastLoadedUrl)
        // The open create page gets the payload at once…
        assertTrue(SunoPage.lastJs(suno), SunoPage.lastJs(suno).contains("__sunoDeliver({\"lyrics\":\"[Verse] огни\""))
        // …and a page without the shim yet keeps it pending: reload, then suno-fill.js fills it.
        shadowOf(suno).lastEvaluatedJavascriptCallback.onReceiveValue("\"no\"")
        shadowOf(suno).webViewClient.onPageFinished(suno, SunoWeb.CREATE_URL)
        assertTrue(SunoPage.lastJs(suno).contains("suno-fill-now"))
        // The page hears the answer.
        assertTrue(SunoPage.lastJs(ProducerWeb.peek()).contains("__androidSunoResult(true"))
    }

    @Test fun chosenVoiceOpensCreatePageWithIt() {
        // A voice id with a space is URL-encoded into the voice_id query, with the space as %20.
        SunoWeb.voiceId = "v 1"
        send(payload)
        assertEquals("${SunoWeb.CREATE_URL}?voice_id=v%201", shadowOf(SunoWeb.get(TestApp.context)).lastLoadedUrl)
    }

    @Test fun producerPageIsTheBundledAsset() {
        val page = ProducerWeb.peek()!!
        // The producer page loads from the bundled asset over the appassets host; its HTML must
        // hold the listed output ids and the sendToSuno() call.
        assertEquals("https://appassets.androidplatform.net/assets/producer/index.html", shadowOf(page).lastLoadedUrl)
        val html = TestApp.context.assets.open("producer/index.html").reader().readText()
        for (id in listOf("lyricsOutput", "styleOutput", "excludeOutput", "titleOutput", "sendToSuno()")) assertTrue(id, id in html)
    }

    /** Answers the last system permission dialog; gives the permissions it asked for. */
    private fun answerPermissionDialog(grant: Boolean): List<String> {
        var asked: List<String> = emptyList()
        // Takes the last permission request, grants it in the shadow application when asked to,
        // and returns the result to the activity the way the platform delivers a
        // requestPermissions answer, with the names and results extras.
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            asked = req.requestedPermissions.toList()
            if (grant) shadowOf(a.application).grantPermissions(*req.requestedPermissions)
            val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        }
        return asked
    }

    @Test fun sunoTabShowsLoadingAndAsksForMicAndFiles() {
        rule.onNodeWithText("Suno").performClick()
        val suno = SunoWeb.get(TestApp.context)
        val chrome = shadowOf(suno).webChromeClient
        chrome.onProgressChanged(suno, 40)
        // Progress 40 shows as a bar at 0.4 of the range 0..1.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()

        // The page's microphone request goes through the system permission dialog (once the
        // notification one of the start is answered).
        answerPermissionDialog(grant = false)
        var granted: List<String>? = null
        // A page request for audio capture; grant and deny record what the WebView side ends up
        // receiving.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://suno.com")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        })
        rule.waitForIdle()
        // The audio-capture resource is asked as RECORD_AUDIO in the system dialog, and granting
        // it there grants the resource back to the page.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissionDialog(grant = true))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)

        // An <input type=file> gets the file picked in the system picker.
        var picked: List<Uri>? = null
        // A file input accepting audio; the callback records the chosen URIs, or null.
        chrome.onShowFileChooser(suno, ValueCallback { picked = it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("audio/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val file = Uri.parse("content://media/external/audio/1")
        // Drains started activities until the GET_CONTENT one and answers it with a content URI,
        // which reaches the page as a one-item list.
        scenario.onActivity { a ->
            val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        assertEquals(listOf(file), picked)
    }
}
