/*
 * Converts cached m4a audio to MP3 by passing jobs, one at a time, to a page loaded in a single
 * hidden WebView. The page reads the source from a local asset-loader domain and reports back
 * through the "Mp3Bridge" JavaScript interface. convert queues a job and creates the WebView if
 * needed. pump starts the next job only when none is running and the page has signalled ready.
 * Bridge callbacks are posted to the main looper and act only for the current job's id.
 * Completion, failure, the timeout and a render crash all end in finishJob, which keeps or deletes
 * the .part file, reports the result and pumps the next job.
 */
package com.ixvania.store

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.mutableStateOf
import androidx.webkit.WebViewAssetLoader

import com.ixvania.ui.components.WebHost

import java.io.File
import java.io.FileOutputStream

import kotlin.collections.ArrayDeque

import org.json.JSONObject

/** Конвертация M4A → MP3 на устройстве в фоновом WebView.
 *  Аудио отдаётся странице по локальному URL appassets.androidplatform.net.
 *  Один WebView на все сессии, очередь + тайм-аут, прогресс и трансфер через bridge. */
object Mp3Converter {
    /**
     * onProgress receives the page's progress value as a Float, and onDone receives success plus
     * an error message that is null on success.
     */
    class Job(val id: String, val onProgress: (Float) -> Unit, val onDone: (Boolean, String?) -> Unit)

    private var web: WebView? = null
    /**
     * Stays false until the page calls Mp3Bridge.ready(), so jobs queued while the page loads wait
     * in the queue.
     */
    private var ready = false
    /**
     * The single job in flight; bridge calls carrying any other id are dropped.
     */
    private var current: Job? = null
    private val queue = ArrayDeque<Job>()
    /**
     * Stream to the current job's .part file, opened by begin and closed by finishJob.
     */
    private var out: FileOutputStream? = null
    private val main = Handler(Looper.getMainLooper())
    private const val HOST = "appassets.androidplatform.net"

    /**
     * If the WebView exists but its page has not reported ready, pump returns and the ready
     * callback starts the job later.
     */
    fun convert(context: Context, id: String, onProgress: (Float) -> Unit, onDone: (Boolean, String?) -> Unit) {
        queue.addLast(Job(id, onProgress, onDone))
        get(context.applicationContext)
        pump(context.applicationContext)
    }

    private fun pump(app: Context) {
        if (current != null || !ready) return
        val job = queue.removeFirstOrNull() ?: return
        current = job
        val src = "https://$HOST/audio/${job.id}.m4a"
        // JSONObject.quote turns each value into a quoted JS string literal, so quotes in an id
        // cannot break the call.
        web?.evaluateJavascript("convertToMp3(${JSONObject.quote(job.id)}, ${JSONObject.quote(src)}, 192)", null)
        // тайм-аут одной конвертации — 4 минуты
        main.postDelayed({
            // The identity check makes the timeout a no-op if this job already finished; the
            // posted callback is not removed.
            if (current === job) finishJob(app, job, false, "слишком долго")
        }, 240_000L)
    }

    private fun finishJob(app: Context, job: Job, ok: Boolean, errMsg: String?) {
        // This guard makes a late done, fail or timeout for an already finished job harmless.
        if (current !== job) return
        try { out?.close() } catch (_: Throwable) {}
        out = null
        val part = File(AudioCache.dir(app), "${job.id}.mp3.part")
        // A job counts as a success only if the page reported done, the part exceeds 10 000 bytes
        // and the rename succeeds. For example, done with an 8 000-byte part reports failure with
        // "пустой файл", because errMsg is null. The old mp3 is deleted first, since File.renameTo
        // can fail when the target exists.
        val success = ok && part.length() > 10_000 && run {
            AudioCache.mp3(app, job.id).delete()
            part.renameTo(AudioCache.mp3(app, job.id))
        }
        if (!success) {
            part.delete()
        }
        // current is cleared before onDone, so a convert call from inside onDone can start right
        // away.
        current = null
        job.onDone(success, if (success) null else (errMsg ?: "пустой файл"))
        pump(app)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun get(app: Context): WebView {
        web?.let { return it }
        val wv = WebView(WebHost.wrap(app)).apply {
            // A 1×1 size is enough for the page to run.
            layoutParams = ViewGroup.LayoutParams(1, 1)
            settings.javaScriptEnabled = true
        }
        // /assets/ maps to the APK assets and /audio/ to the AudioCache directory, both under
        // HOST.
        val loader = WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(app))
            .addPathHandler("/audio/", WebViewAssetLoader.InternalStoragePathHandler(app, AudioCache.dir(app)))
            .build()
        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Clears shared state only if the crashed view is the live one, so a stale view
                // cannot reset a newer WebView.
                if (web === view) { web = null; ready = false; Mp3Converter.view.value = null }
                WebHost.discard(view)
                // finishJob then pumps, but ready is false, so queued jobs wait until the next
                // convert call creates a new WebView.
                current?.let { finishJob(app, it, false, "конвертер перезапустился — попробуй ещё раз") }
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed.
                return true
            }
        }
        wv.addJavascriptInterface(object {
            @JavascriptInterface fun ready() {
                // JavascriptInterface methods run off the main thread, so every state change is
                // posted to the main looper.
                main.post { ready = true; pump(app) }
            }
            // The file is opened and written on the main looper, like finishJob closes it, and only
            // for the current job: a job that timed out while the page still converts it must not
            // write into the next job's file.
            @JavascriptInterface fun begin(id: String) { main.post {
                if (current?.id != id) return@post
                try { out?.close() } catch (_: Throwable) {}
                out = runCatching { FileOutputStream(File(AudioCache.dir(app), "$id.mp3.part")) }.getOrNull()
            } }
            @JavascriptInterface fun chunk(id: String, b64: String) {
                // Decode or write errors are swallowed; a short result is caught later by the size
                // check in finishJob.
                main.post { if (current?.id == id) runCatching { out?.write(Base64.decode(b64, Base64.DEFAULT)) } }
            }
            @JavascriptInterface fun progress(id: String, p: Double) {
                main.post { current?.takeIf { it.id == id }?.onProgress?.invoke(p.toFloat()) }
            }
            @JavascriptInterface fun done(id: String) { main.post { current?.takeIf { it.id == id }?.let { finishJob(app, it, true, null) } } }
            @JavascriptInterface fun fail(id: String, e: String) { main.post { current?.takeIf { it.id == id }?.let { finishJob(app, it, false, e) } } }
        }, "Mp3Bridge")
        // The page must call ready() after this load before any job starts.
        ready = false
        wv.loadUrl("https://$HOST/assets/mp3/convert.html")
        web = wv
        view.value = wv
        return wv
    }

    /**
     * Compose state that holds the live WebView, or null after a render crash, so the UI can
     * observe it.
     */
    val view = mutableStateOf<WebView?>(null)
}
