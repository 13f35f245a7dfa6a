package com.ixvania.video

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.webkit.WebViewAssetLoader
import com.ixvania.store.SunoWeb
import com.ixvania.ui.components.WebHost
import com.ixvania.ui.theme.Studio
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The video tab: a local asset page served from https://appassets.androidplatform.net/…,
 * talking to native through the "AndroidGem" JavaScript interface with callId/reply pairs.
 */
object VideoWeb {

    private const val START_URL = "https://appassets.androidplatform.net/assets/video/index.html"
    /**
     * This must match both setDomain and the host check in shouldOverrideUrlLoading.
     */
    private const val HOST = "appassets.androidplatform.net"

    /**
     * There is a single shared instance, dropped when its renderer dies.
     */
    private var web: WebView? = null
    private val main = Handler(Looper.getMainLooper())

    /** Opens the system file picker for the page's file inputs. */
    var pickFile: ((ValueCallback<Array<Uri>>) -> Unit)? = null
    /** Tab switch requests coming from the page. */
    var onShow: ((String) -> Unit)? = null

    /** Bumped when the WebView renderer dies, so the host can rebuild its view. */
    val generation: MutableIntState = mutableIntStateOf(0)

    /** Asks the page to refresh its Gemini view. */
    fun refreshGemini() {
        // This is a no-op until the WebView has been created.
        val w = web ?: return
        w.post { w.evaluateJavascript("window.__gemRefresh&&window.__gemRefresh()", null) }
    }

    fun canGoBack(): Boolean = web?.let { it.canGoBack() } == true
    fun goBack() { web?.goBack() }

    /** The single shared web instance; survives tab switches, but not a dead renderer process. */
    fun get(context: Context): WebView = web ?: create(context.applicationContext).also { web = it }
    /**
     * Unlike get, this never creates an instance.
     */
    fun peek(): WebView? = web

    /** evaluateJavascript back to the page view; JSON handed over as a proper literal. */
    internal fun reply(id: String, ok: Boolean, data: Any?) {
        val w = web ?: return
        // Only JSONObject and JSONArray are inlined as literals. Everything else is sent as a
        // quoted JSON string, so the number 5 arrives as "5".
        val json = when (data) {
            null -> "null"
            is JSONObject, is JSONArray -> data.toString()
            else -> JSONObject.quote(data.toString())
        }
        main.post {
            // The id is quoted so that any value stays a single JS string argument.
            w.evaluateJavascript("window.__gemReply&&window.__gemReply(${JSONObject.quote(id)}, $ok, $json)", null)
        }
    }

    private fun progress(id: String, text: String) {
        val w = web ?: return
        main.post {
            w.evaluateJavascript("window.__gemProgress&&window.__gemProgress(${JSONObject.quote(id)}, ${JSONObject.quote(text)})", null)
        }
    }

    private fun handle(app: Context, id: String, method: String, args: JSONObject) {
        when (method) {
            "gemini" -> {
                // Attachments arrive as transfer ids; take their bytes out of the upload store.
                val attachments = mutableListOf<Triple<String, String, ByteArray>>()
                val files = args.optJSONArray("files") ?: JSONArray()
                for (i in 0 until files.length()) {
                    // remove makes each transfer id single-use. Unknown or reused ids are skipped,
                    // so there can be fewer attachments than entries in files.
                    uploads.remove(files.getString(i))?.let {
                        attachments.add(Triple(it.name, it.mime, it.data.toByteArray()))
                    }
                }
                GeminiWeb.run(app, args.optJSONObject("job") ?: JSONObject(), attachments, { text -> progress(id, text) }) { res ->
                    val error = if (res.isNull("error")) "" else res.optString("error")
                    if (error.isBlank()) res.remove("error")
                    reply(id, error.isBlank(), res)
                }
            }
            "geminiState" -> GeminiWeb.loginState(app) { state -> reply(id, true, JSONObject().put("state", state)) }
            "suno" -> {
                // Suno API requests go through native; the answer is wrapped as a JSON object.
                val path = args.optString("path")
                // raw is tried first as an object, then as an array wrapped under "data" (e.g.
                // "[1,2]" becomes {"data":[1,2]}). If both fail, including a null raw, the result
                // is {"__error":"EMPTY"}.
                SunoWeb.api(app, path) { raw ->
                    val res = runCatching { org.json.JSONObject(raw ?: "") }.getOrNull()
                        ?: runCatching { org.json.JSONObject().put("data", org.json.JSONArray(raw ?: "")) }.getOrDefault(org.json.JSONObject().put("__error", "EMPTY"))
                    // Success depends only on the absence of "__error", so an API object that
                    // carries that key is reported as a failure.
                    reply(id, !res.has("__error"), res)
                }
            }
            "show" -> { onShow?.invoke(args.optString("tab")); reply(id, true, null) }
            "diag" -> GeminiWeb.diagnose(app) { text -> reply(id, true, JSONObject().put("text", text)) }
            "fetch" -> {
                // Download on a worker thread and hand back a local /gemfiles/ URL for it.
                thread(name = "gem-fetch") {
                    val url = args.optString("url")
                    // Without a mime argument the download is treated as application/octet-stream.
                    val mime = args.optString("mime", "application/octet-stream")
                    val saved = GeminiWeb.download(app, url, mime, null)
                    if (saved == null) reply(id, false, JSONObject().put("error", "DOWNLOAD_FAILED"))
                    else reply(id, true, JSONObject().put("url", GeminiWeb.localUrl(saved.first)).put("mime", saved.second))
                }
            }
            "release" -> {
                // Delete a cached media file served under /gemfiles/; names with path parts are ignored.
                val url = args.optString("url")
                // This is empty when the URL has no "/gemfiles/"; e.g. ".../gemfiles/a.mp4" gives
                // "a.mp4". Rejecting "/" and ".." keeps the delete inside mediaDir.
                val name = url.substringAfterLast("/gemfiles/", "")
                if (name.isNotBlank() && !name.contains("/") && !name.contains("..")) {
                    runCatching { File(GeminiWeb.mediaDir(app), name).delete() }
                }
                // The reply is true whether or not a file was deleted.
                reply(id, true, null)
            }
            "openUrl" -> {
                // Open in an external app; failures are ignored.
                runCatching { app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(args.optString("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                reply(id, true, null)
            }
            "save" -> {
                // Always writes to the system gallery (Movies/GEM Producer) — there is no other target.
                val up = uploads.remove(args.optString("tid")) ?: return reply(id, false, JSONObject().put("error", "NO_DATA"))
                thread(name = "gem-save") {
                    val data = up.data.toByteArray()
                    val name = args.optString("name", "gem-producer.mp4")
                    val saved = saveToGallery(app, data, name, up.mime)
                    if (saved == null) reply(id, false, JSONObject().put("error", "SAVE_FAILED"))
                    else reply(id, true, JSONObject().put("where", saved))
                }
            }
            else -> reply(id, false, JSONObject().put("error", "UNKNOWN_METHOD"))
        }
    }

    /** Saves a finished clip into the system gallery (Movies/GEM Producer/…) — MediaStore on Q+, a plain file below. */
    private fun saveToGallery(app: Context, data: ByteArray, name: String, mime: String): String? = runCatching {
        // Below Q the file lands in the app-specific external Movies dir, and an existing file of
        // the same name is overwritten.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "GEM Producer").apply { mkdirs() }
            val out = File(dir, name)
            out.writeBytes(data)
            out.absolutePath
        } else {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime.ifBlank { "video/mp4" })
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/GEM Producer")
                // IS_PENDING 1 hides the new row from other apps until the bytes are written and
                // the flag is reset to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // error() throws, and runCatching turns that into null, which the caller reports as
            // SAVE_FAILED.
            val uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv) ?: error("insert")
            app.contentResolver.openOutputStream(uri)?.use { it.write(data) } ?: error("open")
            // The returned string is a display path, not the content Uri.
            cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0); app.contentResolver.update(uri, cv, null, null)
            "Фильмы/GEM Producer/$name"
        }
    }.getOrNull()

    /** Per-token upload store (token → name/mime/bytes). Cleared after consumption. */
    private val uploads = ConcurrentHashMap<String, Upload>()
    class Upload(val name: String, val mime: String) {
        val data = ByteArrayOutputStream()
    }

    private fun create(app: Context): WebView {
        val assets = WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(app))
            // Downloaded clips are served from the same origin as the page.
            .addPathHandler("/gemfiles/", WebViewAssetLoader.InternalStoragePathHandler(app, GeminiWeb.mediaDir(app)))
            .build()
        val view = WebView(WebHost.wrap(app)).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Studio.bg.toArgb())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Let clips play without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(object {
                // Synchronous read; no JSON round trip.
                @JavascriptInterface
                fun platform(): String = "android"

                @JavascriptInterface
                fun begin(tid: String, name: String, mime: String) { uploads[tid] = Upload(name, mime) }

                @JavascriptInterface
                fun chunk(tid: String, b64: String) {
                    // A chunk for an unknown token is dropped silently. This covers a missing
                    // begin or an upload that was already consumed.
                    val up = uploads[tid] ?: return
                    // Chunks are appended in arrival order under the Upload's own lock, the same
                    // object whose bytes are later read by save or gemini.
                    synchronized(up) { up.data.write(Base64.decode(b64, Base64.DEFAULT)) }
                }

                /**
                 * Page → native. Returns at once; the answer arrives later via __gemReply/
                 * __gemProgress on the main thread.
                 */
                @JavascriptInterface
                fun call(id: String, method: String, argsJson: String) {
                    // Malformed argsJson becomes an empty object, so every handler then sees its
                    // optString defaults.
                    val args = runCatching { JSONObject(argsJson) }.getOrDefault(JSONObject())
                    // JavascriptInterface methods are not called on the main thread, so the
                    // handler is posted there. Anything thrown synchronously inside handle becomes
                    // a failed reply carrying the exception message or "ERROR". Failures inside
                    // worker threads or later callbacks are not caught here.
                    main.post { runCatching { handle(app, id, method, args) }
                        .onFailure { reply(id, false, JSONObject().put("error", it.message ?: "ERROR")) } }
                }
            }, "AndroidGem")
            webViewClient = object : WebViewClient() {
                // The loader returns null outside HOST and the two registered paths, and WebView
                // then loads normally.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    assets.shouldInterceptRequest(request.url)

                override fun onPageFinished(view: WebView, url: String?) {
                    // onPageFinished can fire more than once per page; the __scrollGuard flag
                    // keeps the listeners from being added twice.
                    injectScrollGuard(view)
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    // Same-origin navigations stay in the WebView; anything else opens externally.
                    if (url.host == HOST) return false
                    runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    return true
                }

                /** The renderer died: forget the dead instance and bump [generation] so the UI rebuilds. */
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // web is cleared only if the dead view is the current one, so a stale view
                    // dying leaves a newer instance in place.
                    if (web === view) web = null
                    WebHost.discard(view)
                    generation.intValue += 1
                    // Returning true tells WebView the app handled the crash, so the app process
                    // is not killed.
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
                    // Returning true commits to invoking cb later. With no picker set, false tells
                    // WebView that no chooser was shown.
                    val pick = pickFile ?: return false
                    pick(cb)
                    return true
                }
            }
            loadUrl(START_URL)
        }
        return view
    }

    /**
     * Keeps a vertical scroll that starts on an <input type=range> from moving the slider
     * (its value is restored and the input/change events are swallowed), and drops clicks
     * that follow a drag or a recent scroll.
     */
    private fun injectScrollGuard(view: WebView) {
        // Movement over 10px marks the touch as a drag. The first movement over 8px fixes the
        // axis: horizontal when dx > 1.3·dy (dx 12, dy 9 gives 12 > 11.7, so 'h'). Clicks within
        // 300 ms of a scroll are dropped. The slider reference is cleared 50 ms after touchend,
        // after the 0 ms restore has run.
        view.evaluateJavascript(
            """
            (function(){
              if (window.__scrollGuard) return; window.__scrollGuard = true;
              var sx=0, sy=0, moved=false, lastScroll=0, rng=null, rv=null, mode=null, letThrough=false;
              window.addEventListener('scroll', function(){ lastScroll=Date.now(); }, true);
              function restore(){ if(!rng) return; letThrough=true; rng.value=rv;
                rng.dispatchEvent(new Event('input',{bubbles:true})); rng.dispatchEvent(new Event('change',{bubbles:true})); letThrough=false; }
              document.addEventListener('touchstart', function(e){
                var t=e.touches[0]; sx=t.clientX; sy=t.clientY; moved=false; mode=null;
                var el=e.target; rng=(el && el.matches && el.matches('input[type=range]')) ? el : null; rv=rng?rng.value:null;
              }, {capture:true, passive:true});
              document.addEventListener('touchmove', function(e){
                var t=e.touches[0], dx=Math.abs(t.clientX-sx), dy=Math.abs(t.clientY-sy);
                if (dx>10||dy>10) moved=true;
                if (rng && !mode && (dx>8||dy>8)) { mode = dx>dy*1.3 ? 'h' : 'v'; if (mode==='v') restore(); }
              }, {capture:true, passive:true});
              document.addEventListener('touchend', function(){
                if (rng && mode!=='h') setTimeout(restore, 0);
                setTimeout(function(){ rng=null; mode=null; }, 50);
              }, {capture:true, passive:true});
              function block(e){ if (letThrough || !rng || mode==='h') return; e.stopImmediatePropagation(); }
              document.addEventListener('input', block, true);
              document.addEventListener('change', block, true);
              document.addEventListener('click', function(e){
                if (moved || Date.now()-lastScroll < 300) { e.preventDefault(); e.stopImmediatePropagation(); moved=false; }
              }, true);
              try { var st=document.createElement('style');
                st.textContent='input[type=range]{touch-action:pan-y}*{-webkit-tap-highlight-color:transparent}';
                (document.head||document.documentElement).appendChild(st); } catch(e){}
            })();
            """.trimIndent(), null
        )
    }
}

@Composable
fun VideoScreen() {
    val context = LocalContext.current
    // A new generation recreates the view
    key(VideoWeb.generation.intValue) {
        // The factory runs once per key; remembering it per context keeps one lambda across
        // recompositions.
        AndroidView(
            factory = remember(context) {
                { _: Context ->
                    val wv: WebView = VideoWeb.get(context)
                    // The shared WebView may still be attached to a previous parent
                    val parent = wv.parent
                    // Android throws when adding a view that still has a parent; a parent that is
                    // not a ViewGroup is left as is.
                    if (parent != null) (parent as? ViewGroup)?.removeView(wv)
                    wv
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
