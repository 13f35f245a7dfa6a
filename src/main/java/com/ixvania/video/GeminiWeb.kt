/*
 * Drives one shared WebView on the Gemini web page and runs at most one generation job at a time
 * through an injected script bridge. run records a Job, opens or reuses the right chat, then polls
 * every 500 ms until the page and window.__gemRun exist, streams attachments in as base64 chunks
 * and starts the run. The page answers through GemBridge: progress text, media as numbered base64
 * parts or as URLs to download, and a final result object. A job ends once the result is set and
 * no media is pending, or earlier on timeout, crash, missing page, bridge or login. Bridge
 * callbacks hop to the main Handler before touching the Job, while decoding and downloads run on
 * worker threads. loadProgress and generation are Compose state that GeminiScreen reads to draw
 * the load bar and to rebuild the view after a renderer crash.
 */
package com.ixvania.video

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.ixvania.ui.components.WebHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixvania.ui.theme.Studio
import androidx.compose.foundation.layout.RowScope

/**
 * Генерация изображений и видео через веб-приложение Gemini (gemini.google.com/app).
 * Страница открывается в WebView, промпт и файлы передаются мосту gemini-bridge.js,
 * результат и медиа приходят обратно через интерфейс GemBridge.
 */
object GeminiWeb {

    /**
     * Main-thread handler; job state changes, retries, timeouts and onDone are all posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Page load percentage, 0 to 100; 100 hides the progress bar in GeminiScreen.
     */
    val loadProgress = mutableIntStateOf(100)
    /**
     * Bumped after a renderer crash so GeminiScreen re-keys its AndroidView and gets a fresh
     * WebView.
     */
    val generation = mutableIntStateOf(0)

    /**
     * The single shared WebView; null before the first get and after its renderer dies.
     */
    private var web: WebView? = null
    /**
     * Bridge script text read once from assets; stays null if the asset cannot be read, and then
     * every injection is skipped.
     */
    private var bridgeJs: String? = null
    /**
     * Cleared on each page start or new load and set in onPageFinished; attempt reads it to know
     * the current page is fully loaded.
     */
    @Volatile
    private var pageReady = false

    const val APP_URL = "https://gemini.google.com/app"
    /** Пикер файлов для <input type=file>; задаётся извне. */
    var pickFile: ((ValueCallback<Array<Uri>>) -> Unit)? = null

    /** Состояние одного запуска: принятые части медиа, файлы и итоговый результат. */
    class Job(
        val id: String,
        val onProgress: (String) -> Unit,
        val onDone: (JSONObject) -> Unit,
    ) {
        // index → части base64 ; index → (kind, mime)
        val parts = HashMap<Int, Array<String?>>()
        val kinds = HashMap<Int, Pair<String, String>>()
        // index → итоговый descriptor {kind,mime,url} (локальный URL)
        val files = sortedMapOf<Int, JSONObject>()
        /**
         * Media still being decoded or downloaded; maybeFinish will not finish while this is above
         * zero.
         */
        var pendingDownloads = 0
        /**
         * Final object from the page's result call; set once it arrives, finishing waits for it.
         */
        var result: JSONObject? = null
        /**
         * Guards finish so onDone is delivered at most once, whichever of result, timeout or crash
         * comes first.
         */
        var finished = false
    }
    /**
     * The running job; non-null means busy, and callbacks compare ids or identity against it to
     * drop stale events.
     */
    private var job: Job? = null

    fun isBusy() = job != null
    fun canGoBack() = web?.canGoBack() == true
    fun goBack() { web?.goBack() }

    /**
     * Always built with the application context so the cached view outlives any Activity; after a
     * crash web is null and the next call builds a new one.
     */
    fun get(context: Context): WebView = web ?: create(context.applicationContext).also { web = it }

    /**
     * Loads any URL into the shared view, creating it first if needed.
     */
    fun open(context: Context, url: String) { get(context).loadUrl(url) }

    /** Папка для скачанных медиа; наружу отдаётся через appassets-URL (см. localUrl). */
    fun mediaDir(context: Context) = File(context.filesDir, "gem").apply { mkdirs() }

    /**
     * Only the file name goes into the URL, so the file must live in mediaDir to be found under
     * /gemfiles/ by the asset loader in VideoWeb.
     */
    fun localUrl(file: File) = "https://appassets.androidplatform.net/gemfiles/${file.name}"

    /**
     * Must be followed by page callbacks; onDone receives the result object with a media array
     * added, or an object whose error is BUSY, TIMEOUT, NO_PAGE, NO_BRIDGE, NO_LOGIN, PAGE_CRASHED
     * or BAD_RESULT.
     */
    fun run(
        context: Context,
        spec: JSONObject,
        files: List<Triple<String, String, ByteArray>>,   // name, mime, raw bytes
        onProgress: (String) -> Unit,
        onDone: (JSONObject) -> Unit,
    ) {
        // A second run while one is active fails at once and leaves the running job untouched.
        if (job != null) { onDone(JSONObject().put("error", "BUSY")); return }
        val ctx = context.applicationContext
        val j = Job(UUID.randomUUID().toString(), onProgress, onDone)
        // Setting job first makes isBusy true and lets the 12-minute timeout, attempt and bridge
        // callbacks all test job === j, so timers left from an earlier job do nothing.
        job = j
        val view = get(ctx)

        // общий страховочный таймаут (12 мин)
        main.postDelayed({ if (job === j) finish(j, JSONObject().put("error", "TIMEOUT")) }, 720_000)

        // 1) новый диалог — начисто; continue — в сохранённом chatUrl (или продолжаем текущий)
        val newChat = spec.optBoolean("newChat")
        // optString gives an empty string when chatUrl is absent, which fails the prefix test and
        // yields null.
        val chatUrl = spec.optString("chatUrl").takeIf { it.startsWith("https://gemini.google.com/") }
        val cur = view.url.orEmpty()
        // newChat wins; next a saved chat not already open (startsWith lets the same chat with
        // extra query or path count as open); otherwise the home page only if the view is off
        // Gemini. Each load clears pageReady so attempt waits for the new page, not the old one.
        if (newChat) {
            pageReady = false; view.loadUrl(APP_URL)
        } else if (chatUrl != null && !cur.startsWith(chatUrl)) {
            pageReady = false; view.loadUrl(chatUrl)   // открыт не тот диалог — переходим в сохранённый
        } else if (cur.isBlank() || !cur.contains("gemini.google.com")) {
            pageReady = false; view.loadUrl(APP_URL)
        }

        // isNull is true both for a missing and a null tool, so either becomes JSON null; expect
        // defaults to text and clearTools to true.
        val promptJson = JSONObject()
            .put("id", j.id).put("text", spec.optString("text"))
            .put("tool", if (spec.isNull("tool")) JSONObject.NULL else spec.optString("tool"))
            .put("expect", spec.optString("expect", "text"))
            .put("clearTools", spec.optBoolean("clearTools", true))

        // One retry budget in an array so the nested function and its callbacks can share it: 120
        // retries of 500 ms, about 60 seconds, shared by the page wait and the bridge wait.
        val wait = intArrayOf(0)   // счётчик попыток
        fun attempt() {
            // Stops retries once this job has finished or been replaced.
            if (job !== j) return
            val page = web
            // web is null only after a renderer crash, which also finishes the job, so this is a
            // fallback.
            if (page == null) { finish(j, JSONObject().put("error", "NO_PAGE")); return }
            // ждём полной загрузки страницы gemini.google.com (или страницы входа accounts.google.com)
            val u = page.url.orEmpty()
            // Needs the last load finished, progress at 100 and a Gemini or Google sign-in page,
            // so the sign-in page can be detected below instead of timing out.
            val ready = pageReady && page.progress >= 100 && (u.contains("gemini.google.com") || u.contains("accounts.google.com"))
            if (!ready) {
                if (wait[0]++ < 120) main.postDelayed({ attempt() }, 500) else finish(j, JSONObject().put("error", "NO_PAGE"))
                return
            }
            // Landing on the sign-in page means no session, so the job fails at once.
            if (u.contains("accounts.google.com")) { finish(j, JSONObject().put("error", "NO_LOGIN")); return }
            // Injected again before each run so the bridge exists even if the page replaced its
            // window state since onPageFinished.
            bridgeJs?.let { page.evaluateJavascript(it, null) }   // мост подключаем повторно перед запуском
            // 2) ждём появления моста window.__gemRun, подставляем файлы и промпт
            page.evaluateJavascript("(function(){window.__gemUp=window.__gemUp||{};window.__gemUp[${q(j.id)}]=[];return typeof window.__gemRun})()") { typ ->
                if (job !== j) return@evaluateJavascript
                // The callback gets the typeof result as a JSON string such as "function" in
                // quotes, hence contains rather than equals; the same script also resets this
                // job's upload list to empty on every try.
                if (typ == null || !typ.contains("function")) {
                    if (wait[0]++ < 120) main.postDelayed({ attempt() }, 500) else finish(j, JSONObject().put("error", "NO_BRIDGE"))
                    return@evaluateJavascript
                }
                // файлы: base64 кусками ≤ 384КБ на evaluateJavascript-вызов
                files.forEachIndexed { fi, (name, mime, data) ->
                    page.evaluateJavascript("window.__gemUp[${q(j.id)}].push({name:${q(name)},mime:${q(mime)},parts:[]});", null)
                    // Example: a 1,000,000-byte file goes as 393,216, 393,216 and 213,568 bytes;
                    // 393,216 is a multiple of 3, so every chunk but the last encodes with no '='
                    // padding.
                    var off = 0
                    while (off < data.size) {
                        val n = minOf(384 * 1024, data.size - off)
                        val b64 = Base64.encodeToString(data, off, n, Base64.NO_WRAP)
                        // Base64 uses only letters, digits, + and /, so the text sits inside the
                        // single quotes unchanged; fi matches the index of the entry pushed just
                        // before.
                        page.evaluateJavascript("window.__gemUp[${q(j.id)}][$fi].parts.push('$b64');", null)
                        off += n
                    }
                }
                // Issued after every push call, with promptJson's id tying later GemBridge
                // callbacks to this job.
                page.evaluateJavascript("window.__gemRun($promptJson);", null)
            }
        }
        // First check after 800 ms; later ones are spaced 500 ms apart by attempt itself.
        main.postDelayed({ attempt() }, 800)
    }

    /**
     * Works whether or not a job runs; reinjects the bridge and asks it for a diagnostic string.
     */
    fun diagnose(context: Context, cb: (String) -> Unit) {
        val ctx = context.applicationContext
        val view = get(ctx)
        bridgeJs?.let { view.evaluateJavascript(it, null) }
        view.evaluateJavascript("(function(){try{return window.__gemDiag?window.__gemDiag():'мост не загружен'}catch(e){return String(e)}})()") { r ->
            // результат приходит JSON-строкой; распаковываем
            cb(runCatching { JSONArray("[$r]").getString(0) }.getOrElse { r.orEmpty() })
        }
    }

    /** Состояние входа: "loading" = ещё грузится, "ok" = в аккаунте, "login" = нужен вход. */
    fun loginState(context: Context, cb: (String) -> Unit) {
        // loginState needs no bridge, only the current URL and a DOM check.
        val ctx = context.applicationContext
        val view = get(ctx)
        val u = view.url.orEmpty()
        // Being on the sign-in page answers at once without any script.
        if (u.contains("accounts.google.com")) { cb("login"); return }
        // страница gemini.google.com загружена — ищем поле ввода или кнопку «Войти»
        if (view.progress >= 100 && u.contains("gemini.google.com")) view.evaluateJavascript(
            // кнопка «Войти» — только по явному тексту
            "(function(){function vis(e){var r=e.getBoundingClientRect();return r.width>0&&r.height>0}" +
            "var a=document.querySelectorAll('a,button');for(var i=0;i<a.length;i++){var t=(a[i].innerText||a[i].getAttribute('aria-label')||'').trim().toLowerCase();" +
            "if((t==='sign in'||t==='войти'||t.indexOf('sign in')===0)&&vis(a[i]))return 'login'}" +
            "if(document.querySelector('rich-textarea .ql-editor,[contenteditable=true][role=textbox]'))return 'ok';" +
            "return 'loading'})()"
        ) { r -> cb(r?.trim('"') ?: "loading") } else cb("loading")
    }

    /**
     * Produces a double-quoted JS string literal, used to embed ids, names and mimes in script
     * text.
     */
    private fun q(s: String) = JSONObject.quote(s)

    /**
     * Clears job only if it is still this one, attaches media already saved in index order even on
     * errors, and posts onDone so it runs after the current callback returns.
     */
    private fun finish(j: Job, res: JSONObject) {
        if (j.finished) return
        j.finished = true
        if (job === j) job = null
        val arr = JSONArray()
        j.files.values.forEach { arr.put(it) }
        res.put("media", arr)
        main.post { j.onDone(res) }
    }

    /**
     * Called when the result arrives and after each media item ends, so whichever comes last
     * finishes; e.g. result with two items pending waits until the second decrement reaches zero.
     */
    private fun maybeFinish(j: Job) {
        val r = j.result ?: return
        if (j.pendingDownloads > 0) return
        finish(j, r)
    }

    /**
     * Substring checks in order: image/jpeg gives jpg, video/quicktime with kind video gives mp4,
     * and any unrecognised type without kind video gives png.
     */
    private fun extOf(mime: String, kind: String?): String = when {
        mime.contains("png") -> "png"
        mime.contains("jpeg") || mime.contains("jpg") -> "jpg"
        mime.contains("webp") -> "webp"
        mime.contains("webm") -> "webm"
        mime.contains("mp4") -> "mp4"
        kind == "video" -> "mp4"
        else -> "png"
    }

    /**
     * Blocking network call, so callers run it on worker threads; any failure, including a non-2xx
     * status, yields null.
     */
    fun download(context: Context, url: String, fallbackMime: String, ua: String?): Pair<File, String>? =
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20_000; readTimeout = 120_000
                // Sends the WebView's cookies for this URL so links needing the signed-in session
                // can be fetched.
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
                ua?.let { setRequestProperty("User-Agent", it) }
                setRequestProperty("Referer", "https://gemini.google.com/")
            }
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            // Keeps only the type before parameters, e.g. video/mp4; codecs=avc1 becomes
            // video/mp4; a missing or blank header uses fallbackMime.
            val mime = (conn.contentType?.substringBefore(';')?.trim()?.ifBlank { null }) ?: fallbackMime
            val dir = mediaDir(context)
            // A random name avoids clashes; the extension follows the mime, with video decided by
            // its prefix.
            val out = File(dir, "${UUID.randomUUID()}.${extOf(mime, if (mime.startsWith("video")) "video" else "image")}")
            conn.inputStream.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
            out to mime
        }.getOrNull()

    /**
     * Builds and configures the view, installs clients and the GemBridge interface, then starts
     * loading Gemini.
     */
    private fun create(app: Context): WebView {
        val view = WebView(WebHost.wrap(app)).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Studio.bg.toArgb())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setSupportMultipleWindows(false)
            settings.userAgentString = WebHost.chromeUserAgent(settings.userAgentString ?: "")
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST
                )
            ) {
                runCatching {
                    // An empty allow list means the X-Requested-With header goes to no origin.
                    WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, emptySet())
                }
            }
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are allowed for this view as well as first-party ones.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }

        if (bridgeJs == null) {
            bridgeJs = runCatching { app.assets.open("gemini-bridge.js").bufferedReader().readText() }.getOrNull()
        }
        // Read after the user agent is set so downloads identify the same way as the page.
        val ua = view.settings.userAgentString

        view.webViewClient = object : WebViewClient() {
            // 5 rather than 0 makes the thin bar appear as soon as a load starts.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { pageReady = false; loadProgress.intValue = 5 }
            override fun onPageFinished(view: WebView, url: String?) {
                loadProgress.intValue = 100
                // Set for every finished page, including sign-in pages; attempt checks the URL
                // itself.
                pageReady = true
                // Writes cookies to storage so a sign-in survives an app restart.
                CookieManager.getInstance().flush()
                if ((Uri.parse(url ?: "").host ?: "").endsWith("gemini.google.com")) {
                    // Bridge and touch guard go only into Gemini pages; the guard's own window
                    // flag stops repeat injections in one document from adding listeners twice.
                    bridgeJs?.let { view.evaluateJavascript(it, null) }
                    // Гасим клик после сдвига пальца или недавнего скролла. Слайдер меняется только
                    // горизонтальным жестом; при вертикальном его input/change блокируются, а значение откатывается.
                    view.evaluateJavascript("""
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
""", null)
                }
            }
            // Web links stay in the view; intent links load their browser fallback in the view or
            // start the intent; other schemes go to the system.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                return when (u.scheme?.lowercase(Locale.ROOT)) {
                    "http", "https" -> false   // обычные ссылки остаются внутри WebView
                    "intent" -> {
                        // An unparsable intent URI becomes null, so nothing opens but the
                        // navigation is still cancelled.
                        val intent = runCatching { Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME) }.getOrNull()
                        val fallback = intent?.getStringExtra("browser_fallback_url")
                        if (!fallback.isNullOrBlank()) view.loadUrl(fallback)
                        else intent?.let { runCatching { view.context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
                        true
                    }
                    else -> {
                        // Failures such as no app for the scheme are ignored.
                        runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        true
                    }
                }
            }
            // Forgets the dead view, fails any running job with PAGE_CRASHED and bumps generation
            // so the screen rebuilds; returning true reports the crash as handled so the app keeps
            // running.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (web === view) web = null
                WebHost.discard(view)
                loadProgress.intValue = 100
                job?.let { finish(it, JSONObject().put("error", "PAGE_CRASHED")) }
                generation.intValue++
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) { loadProgress.intValue = newProgress }
            // Without a picker set, returning false leaves the file request to the default
            // handling.
            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                val pick = pickFile ?: return false
                pick(cb); return true
            }
            // Every page permission request, such as camera or microphone, is refused.
            override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
        }
        view.addJavascriptInterface(object {
            // Called on a bridge thread; posts to main and ignores ids of any other job.
            @JavascriptInterface
            fun progress(id: String, text: String) { main.post { job?.takeIf { it.id == id }?.let { j -> j.onProgress(text) } } }

            @JavascriptInterface
            fun media(id: String, index: String, part: String, total: String, kind: String, mime: String, b64: String) {
                main.post {
                    val j = job?.takeIf { it.id == id } ?: return@post
                    val i = index.toIntOrNull() ?: return@post
                    val p = part.toIntOrNull() ?: return@post
                    val t = total.toIntOrNull() ?: return@post
                    val buf = j.parts.getOrPut(i) { arrayOfNulls(t) }
                    if (p !in buf.indices) return@post
                    buf[p] = b64
                    j.kinds[i] = kind to mime
                    if (buf.none { it == null }) {
                        // pendingDownloads rises before the worker starts so a result arriving
                        // meanwhile cannot finish the job early.
                        j.parts.remove(i); j.pendingDownloads++
                        // все части на месте: склеиваем и пишем файл в фоновом потоке
                        thread(name = "gem-media") {
                            // Each part is decoded on its own and appended; any failure leaves
                            // file null, so that index is missing from media.
                            val file = runCatching {
                                val out = ByteArrayOutputStream()
                                buf.forEach { out.write(Base64.decode(it, Base64.DEFAULT)) }
                                val dir = mediaDir(app)
                                val f = File(dir, "${UUID.randomUUID()}.${extOf(mime, kind)}")
                                f.writeBytes(out.toByteArray())
                                f
                            }.getOrNull()
                            // Back on main; the pending count drops whether or not the file was
                            // written, so a failed item never blocks finishing.
                            main.post {
                                // Keyed by index, so media order follows the page's numbering, not
                                // completion order.
                                if (file != null) j.files[i] = JSONObject().put("kind", kind).put("mime", mime).put("url", localUrl(file))
                                j.pendingDownloads--; maybeFinish(j)
                            }
                        }
                    }
                }
            }

            @JavascriptInterface
            fun mediaUrl(id: String, index: String, kind: String, url: String) {
                // медиа по ссылке качаем в фоновом потоке с куками и UA этого WebView
                main.post {
                    // Same guards as media; kind only picks the fallback mime and the descriptor's
                    // kind.
                    val j = job?.takeIf { it.id == id } ?: return@post
                    val i = index.toIntOrNull() ?: return@post
                    j.pendingDownloads++
                    thread(name = "gem-download") {
                        val r = download(app, url, if (kind == "video") "video/mp4" else "image/png", ua)
                        main.post {
                            if (r != null) j.files[i] = JSONObject().put("kind", kind).put("mime", r.second).put("url", localUrl(r.first))
                            j.pendingDownloads--; maybeFinish(j)
                        }
                    }
                }
            }

            @JavascriptInterface
            fun result(id: String, json: String) {
                main.post {
                    val j = job?.takeIf { it.id == id } ?: return@post
                    // Text that is not a JSON object becomes an error result rather than being
                    // dropped.
                    val obj = runCatching { JSONObject(json) }.getOrElse { JSONObject().put("error", "BAD_RESULT") }
                    // пустой или null error убираем
                    if (obj.isNull("error") || obj.optString("error").isBlank()) obj.remove("error")
                    j.result = obj
                    maybeFinish(j)
                }
            }

            // Accepted from the page but ignored.
            @JavascriptInterface
            fun ready(url: String) {}
        }, "GemBridge")

        // Starts loading Gemini at creation so the page is usually ready before the first run.
        view.loadUrl(APP_URL)
        return view
    }
}

/**
 * Экран Gemini: общий WebView из [GeminiWeb] на всю площадь, с полоской прогресса загрузки.
 */
@Composable
fun GeminiScreen() {
    val ctx = LocalContext.current
    // Reading the state subscribes this composable, so a crash recomposes it with a new key.
    val gen = GeminiWeb.generation.intValue // читаем → пересборка при смене поколения
    val loadProgress = GeminiWeb.loadProgress.intValue

    Box(Modifier.fillMaxSize().background(Studio.bg)) {
        // A new key discards the old AndroidView and calls factory again, which gets the rebuilt
        // WebView.
        key(gen) {
            // The factory detaches the shared view from any earlier parent, since a view can have
            // only one parent.
            AndroidView(
                factory = {
                    GeminiWeb.get(ctx).apply {
                        (parent as? ViewGroup)?.removeView(this) // отсоединить от прошлого дерева
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Тонкая полоска прогресса поверх страницы, пока грузится Gemini.
        if (loadProgress < 100) {
            // Shown only while a load is below 100, so it disappears when the page finishes.
            LinearProgressIndicator(
                progress = { loadProgress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopCenter),
                color = Studio.accent,
                trackColor = Studio.bg,
                drawStopIndicator = {},
            )
        }
    }
}

/**
 * Полноэкранный вход в Gemini: шапка с подсказкой и кнопкой [onDone], под ней [GeminiScreen].
 */
@Composable
fun GeminiLoginScreen(onDone: () -> Unit) {
    // Header row above, and the weighted box below gives GeminiScreen all remaining height.
    Column(Modifier.fillMaxSize().background(Studio.bg)) {
        Row(
            Modifier.fillMaxWidth().background(Studio.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Вход в Gemini",
                    color = Studio.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Войдите в аккаунт Google с подпиской Gemini. Дальше всё работает в фоне — сюда " +
                        "возвращаться не нужно.",
                    color = Studio.muted, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Calls onDone; signing in happens in the page below, not through this button.
            Button(
                onClick = onDone,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Studio.accent, contentColor = Studio.onAccent,
                ),
            ) { Text("Позже") }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GeminiScreen()
        }
    }
}

/**
 * Row-scoped content lambda showing the bold Готово label, usable as a button body.
 */
private val doneButtonContent: @Composable (RowScope.() -> Unit) = { Text("Готово", fontWeight = FontWeight.SemiBold) }
