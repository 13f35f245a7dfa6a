/*
 * Keeps one long-lived WebView and uses its logged-in page session to call the studio API, upload
 * recordings and pass form data to an injected fill script. api() and upload() store a callback in
 * waiting under a random id. They then poll until a suno.com page has fully loaded and run an
 * async script that reports through SunoBridge.result, which removes the callback and runs it on
 * the main thread. Every completion path removes the id from the map first, so each callback runs
 * at most once. fill() delivers a payload at once or parks it in pending for onPageFinished, and
 * SunoScreen re-keys the shared view after a renderer crash.
 */
package com.ixvania.store

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import com.ixvania.notify.Notifier
import com.ixvania.ui.components.WebHost
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixvania.ui.theme.Studio

/**
 * A single WebView on suno.com/create, kept for the app's lifetime so the Clerk session
 * (login, localStorage, cookies) survives screen switches. It runs API calls with the page's
 * session, uploads recordings and fills the create form; supports voice_id.
 */
object SunoWeb {
    const val CREATE_URL = "https://suno.com/create"

    /**
     * Created lazily by get(); onRenderProcessGone sets it to null so the next get() builds a
     * fresh WebView.
     */
    private var web: WebView? = null

    /**
     * Page-load percentage for SunoScreen's bar; starting at 100 hides the bar until the first
     * page start sets 5.
     */
    val loadProgress: MutableIntState = mutableIntStateOf(100)

    /**
     * Concurrent map because SunoBridge.result runs on a WebView background thread while timeouts
     * and retries run on main.
     */
    private val waiting = ConcurrentHashMap<String, (String?) -> Unit>()
    /**
     * Serialized payload waiting for the next finished suno.com page, where onPageFinished hands
     * it to window.__sunoStore and clears it.
     */
    private var pending: String? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set by the UI to ask the user for microphone access; while null, microphone requests from
     * the page are denied.
     */
    var askMic: (((Boolean) -> Unit) -> Unit)? = null
    /**
     * While null, onShowFileChooser returns false and the page gets no file picker from the app.
     */
    var pickFile: ((ValueCallback<Array<Uri>>) -> Unit)? = null

    /**
     * When set, fill() reloads the create page with this voice_id in the query instead of
     * delivering into the current page.
     */
    var voiceId: String? = null

    /**
     * cb receives the response body, with __account (email or username) added when it is a JSON
     * object. On failure it receives an __error object holding the HTTP status, NO_LOGIN, NO_PAGE,
     * TIMEOUT or the script's exception text.
     */
    fun api(context: Context, path: String, cb: (String?) -> Unit) {
        val wv = get(context)
        val id = UUID.randomUUID().toString()
        waiting[id] = cb
        // The 30 s app timer also covers the script's wait for login state and its 20 s fetch
        // abort. Once it fires, the id is gone and a later script result is dropped.
        main.postDelayed({ waiting.remove(id)?.invoke("""{"__error":"TIMEOUT"}""") }, 30000)
        val js = """
(async function(){
  var out = null;
  try {
    for (var i=0; i<40 && !(window.Clerk && window.Clerk.loaded); i++) await new Promise(function(r){ setTimeout(r, 500); });
    var t = null, acc = null;
    try { if (window.Clerk && window.Clerk.session) t = await window.Clerk.session.getToken(); } catch(e){}
    try { acc = window.Clerk.user.primaryEmailAddress.emailAddress || window.Clerk.user.username; } catch(e){}
    if (!t) { var m = document.cookie.match(/(?:^|; )__session=([^;]+)/); if (m) t = decodeURIComponent(m[1]); }
    if (t) {
      var ctl = new AbortController(); var tm = setTimeout(function(){ ctl.abort(); }, 20000);
      var r = await fetch('https://studio-api.prod.suno.com' + ${JSONObject.quote(path)}, { headers: { Authorization: 'Bearer ' + t }, signal: ctl.signal });
      clearTimeout(tm);
      if (r.ok) { out = await r.text();
        try { var j = JSON.parse(out); if (j && typeof j === 'object' && !Array.isArray(j)) { j.__account = acc; out = JSON.stringify(j); } } catch(e){} }
      else out = JSON.stringify({ __error: r.status });
    } else out = JSON.stringify({ __error: 'NO_LOGIN' });
  } catch(e) { out = JSON.stringify({ __error: String(e) }); }
  SunoBridge.result(${JSONObject.quote(id)}, out || '');
})();"""
        var tries = 0

        // Waits (up to 40 × 500 ms) for a fully loaded suno.com page before running the script.
        fun attempt() {
            val w = web
            if (w == null) {
                waiting.remove(id)?.invoke("""{"__error":"NO_PAGE"}""")
                return
            }

            // The script needs a fully loaded page on the suno.com domain, where it reads the
            // login session and the __session cookie.
            val u = w.url ?: ""
            if (w.progress >= 100 && u.contains("suno.com")) {
                w.evaluateJavascript(js, null)
                return
            }
            if (tries++ < 40) {
                main.postDelayed({ attempt() }, 500)
            } else waiting.remove(id)?.invoke("""{"__error":"NO_PAGE"}""")
        }

        // The create page is loaded only if the WebView has never navigated; otherwise the current
        // page is awaited, giving NO_PAGE after 40 retries, about 20 s.
        if (wv.url == null) wv.loadUrl(CREATE_URL)
        // Posting keeps every WebView access on the main thread, whichever thread called api().
        main.post { attempt() }
    }

    /**
     * The page script gets a presigned upload, posts the file, marks it finished and polls status
     * every 2 s up to 100 times. It then creates a clip and sets its title. done gets a clip id or
     * a user-facing message.
     */
    fun upload(
        context: Context,
        file: File,
        title: String,
        done: (clipId: String?, error: String?) -> Unit
    ) {
        Notifier.progress(
            "upload",
            "Загружаю запись в Suno",
            "«$title» — обычно 10–40 секунд",
            context = context
        )

        // finish cancels the progress notification and posts a success or failure event before
        // calling done.
        val finish: (String?, String?) -> Unit = { id, err ->
            Notifier.cancel("upload")
            if (id != null) Notifier
                .event("Запись загружена", "«$title» теперь в твоём Suno", "upload-done") else Notifier
                .event("Запись не загрузилась", err ?: "ошибка", "upload-done")
            done(id, err)
        }

        val wv = get(context)
        val id = UUID.randomUUID().toString()
        // A file without an extension counts as wav; an unknown extension is kept in the name but
        // labelled audio/wav.
        val ext = file.extension.lowercase().ifBlank { "wav" }
        val mime = when (ext) {
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "m4a", "aac" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            else -> "audio/wav"
        }
        val bytes = runCatching { file.readBytes() }.getOrNull()
        if (bytes == null) {
            finish(null, "Не удалось прочитать файл")
            return
        }

        // Files over 26,214,400 bytes are refused before any base64 work.
        if (bytes.size > 25 * 1024 * 1024) {
            finish(null, "Файл слишком большой (больше 25 МБ)")
            return
        }
        waiting[id] = { body ->
            val o = runCatching { JSONObject(body ?: "{}") }.getOrNull()
            val clipId = o?.optString("clip_id")?.takeIf { it.isNotBlank() }
            if (clipId != null) {
                finish(clipId, null)
            } else {
                val err = o?.opt("__error")?.toString()
                val msg = when (err) {
                    "NO_LOGIN" -> "Войди в свой аккаунт во вкладке «Suno»"
                    "TIMEOUT" -> "Suno слишком долго обрабатывает запись — попробуй ещё раз"
                    "NO_PAGE" -> "Открой вкладку «Suno» и дождись загрузки"
                    // null also covers an empty or non-JSON body, which parses as an empty object
                    // with neither clip_id nor __error.
                    null -> "Suno не ответил"
                    else -> "Suno: $err"
                }
                finish(null, msg)
            }
        }
        // 240 s allows the script's up to 100 × 2 s status polling plus the page wait and the
        // upload itself.
        main.postDelayed({ waiting.remove(id)?.invoke("""{"__error":"TIMEOUT"}""") }, 240000)

        // The audio is handed to the page as base64 chunks collected in window.__sv2up.
        val chunkSize = 384 * 1024
        // Chunks hold 393,216 bytes each: a 1,000,000-byte file gives offsets 0, 393216 and
        // 786432, the last chunk 213,568 bytes. The size is a multiple of 3, so only the last
        // chunk can carry base64 padding.
        val parts = (0 until bytes.size step chunkSize).map { off ->
            Base64.encodeToString(
                bytes.copyOfRange(off, minOf(off + chunkSize, bytes.size)),
                Base64.NO_WRAP
            )
        }
        // String throws such as NO_LOGIN, TIMEOUT or "presign 403" become the __error value mapped
        // to a message above. The token is refetched before each poll, and a failed title update
        // still returns the clip id.
        val js = """
(async function(){
  var out;
  try {
    for (var i=0; i<40 && !(window.Clerk && window.Clerk.loaded); i++) await new Promise(function(r){ setTimeout(r, 500); });
    var tok = async function(){ try { return await window.Clerk.session.getToken(); } catch(e){ return null; } };
    var t = await tok(); if (!t) throw 'NO_LOGIN';
    var B = 'https://studio-api.prod.suno.com';
    var H = function(tk){ return { Authorization: 'Bearer ' + tk, 'Content-Type': 'application/json' }; };
    var parts = (window.__sv2up || []).map(function(s){ var b = atob(s); var u = new Uint8Array(b.length); for (var i=0;i<b.length;i++) u[i] = b.charCodeAt(i); return u; });
    window.__sv2up = null;
    var blob = new Blob(parts, { type: ${JSONObject.quote(mime)} });
    var name = 'recording.' + ${JSONObject.quote(ext)};
    var r = await fetch(B + '/api/uploads/audio/', { method: 'POST', headers: H(t), body: JSON.stringify({ extension: ${JSONObject.quote(ext)}, is_stem_mix: false }) });
    if (!r.ok) throw 'presign ' + r.status;
    var j = await r.json();
    var fd = new FormData(); Object.keys(j.fields || {}).forEach(function(k){ fd.append(k, String(j.fields[k])); }); fd.append('file', blob, name);
    var s3 = await fetch(j.url, { method: 'POST', body: fd }); if (!s3.ok) throw 'upload ' + s3.status;
    r = await fetch(B + '/api/uploads/audio/' + j.id + '/upload-finish/', { method: 'POST', headers: H(t), body: JSON.stringify({ upload_type: 'file_upload', upload_filename: name }) });
    if (!r.ok) throw 'finish ' + r.status;
    var st = null, em = null;
    for (var k=0; k<100; k++) {
      await new Promise(function(res){ setTimeout(res, 2000); });
      t = await tok();
      var q = await fetch(B + '/api/uploads/audio/' + j.id + '/', { headers: H(t) }); var qj = await q.json();
      st = qj.status; em = qj.error_message;
      if (st === 'complete' || st === 'error') break;
    }
    if (st === 'error') throw (em || 'Suno не принял запись');
    if (st !== 'complete') throw 'TIMEOUT';
    r = await fetch(B + '/api/uploads/audio/' + j.id + '/initialize-clip/', { method: 'POST', headers: H(t), body: '{}' });
    var ij = await r.json(); if (!ij.clip_id) throw 'нет clip_id';
    try { await fetch(B + '/api/gen/' + ij.clip_id + '/set_metadata/', { method: 'POST', headers: H(t), body: JSON.stringify({ title: ${JSONObject.quote(title)}, is_audio_upload_tos_accepted: true }) }); } catch(e){}
    out = JSON.stringify({ clip_id: ij.clip_id });
  } catch(e) { out = JSON.stringify({ __error: String(e) }); }
  SunoBridge.result(${JSONObject.quote(id)}, out);
})();"""

        var tries = 0

        fun attempt() {
            val w = web
            if (w == null) {
                waiting.remove(id)?.invoke("""{"__error":"NO_PAGE"}""")
                return
            }

            val u = w.url ?: ""
            if (w.progress >= 100 && u.contains("suno.com")) {
                // Base64 text has no quotes or backslashes, so each chunk sits safely in a
                // single-quoted literal; the buffer is reset and filled before the main script
                // reads and clears it.
                w.evaluateJavascript("window.__sv2up=[];", null)
                parts.forEach { p -> w.evaluateJavascript("window.__sv2up.push('$p');", null) }
                w.evaluateJavascript(js, null)
                return
            }
            if (tries++ < 40) main.postDelayed({ attempt() }, 500) else waiting.remove(id)?.invoke("""{"__error":"NO_PAGE"}""")
        }

        if (wv.url == null) wv.loadUrl(CREATE_URL)
        main.post { attempt() }
    }

    /**
     * The WebView is built from the application context, so it is not tied to any Activity.
     */
    fun get(context: Context): WebView = web ?: create(context.applicationContext).also { web = it }

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(app: Context): WebView {
        val wv = WebView(WebHost.wrap(app)).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Studio.bg.toArgb())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setSupportMultipleWindows(false)
            settings.userAgentString =
                WebHost.chromeUserAgent(settings.userAgentString ?: "")
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Third-party cookies are accepted for this view only, alongside first-party cookies.
            cm.setAcceptThirdPartyCookies(this, true)
        }
        // The fill script is read from assets once; if it is missing, the value stays null and
        // that injection step is skipped.
        if (fillScript == null) {
            fillScript = runCatching {
                BufferedReader(InputStreamReader(app.assets.open("suno-fill.js"), Charsets.UTF_8)).readText()
            }.getOrNull()
        }
        wv.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                loadProgress.intValue = 5
            }

            override fun onPageFinished(v: WebView, url: String?) {
                loadProgress.intValue = 100
                // Flushing writes cookies to persistent storage, so the login survives a process
                // restart.
                CookieManager.getInstance().flush()
                // Only pages whose host ends with suno.com get the injected scripts.
                if ((Uri.parse(url ?: "").host ?: "").endsWith("suno.com")) {
                    // Emulates chrome.storage.local and chrome.runtime.onMessage on localStorage
                    // under a key prefix. __sunoDeliver stores the payload and sends listeners a
                    // "suno-fill-now" message, while __sunoStore only stores it. The __sunoShim
                    // flag makes reinjection into the same document do nothing.
                    val shim = """
(function(){
  if (window.__sunoShim) return; window.__sunoShim = true;
  try { var st = document.createElement('style');
    st.textContent = '#__slp_btn,#__slp_dbg,#__slp_manual{display:none!important}';
    (document.head || document.documentElement).appendChild(st); } catch(e){}
  var L = [], K = '__sunoext_';
  function get(keys, cb){ var r = {}; (Array.isArray(keys)?keys:[keys]).forEach(function(k){
    try { var v = localStorage.getItem(K+k); if (v !== null) r[k] = JSON.parse(v); } catch(e){} }); if (cb) cb(r); }
  function set(obj, cb){ Object.keys(obj).forEach(function(k){ try { localStorage.setItem(K+k, JSON.stringify(obj[k])); } catch(e){} }); if (cb) cb(); }
  var c = window.chrome || {};
  c.storage = { local: { get: get, set: set } };
  c.runtime = c.runtime || {};
  c.runtime.onMessage = { addListener: function(f){ L.push(f); } };
  window.chrome = c;
  window.__sunoDeliver = function(p){ set({ sunoPayload: p, sunoPayloadTs: Date.now() });
    L.forEach(function(f){ try { f({ type: 'suno-fill-now', payload: p }); } catch(e){} }); };
  window.__sunoStore = function(p){ set({ sunoPayload: p, sunoPayloadTs: Date.now() }); };
})();
"""
                    v.evaluateJavascript(shim, null)
                    // On a range slider, a touch that first moves more vertically than 1.3 times
                    // its horizontal movement counts as a scroll: the value is restored and
                    // input/change events are blocked. For example, dx 5 and dy 12 gives mode "v",
                    // since 5 is not above 15.6. Clicks after a move over 10 px, or within 300 ms
                    // of a scroll, are swallowed.
                    val guard = """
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
"""
                    v.evaluateJavascript(guard, null)
                    // pending is stored only after the shim defines __sunoStore, and before the
                    // fill script runs, so the payload is already in storage when the script
                    // starts.
                    pending?.let {
                        v.evaluateJavascript("window.__sunoStore($it)", null)
                        pending = null
                    }

                    fillScript?.let { v.evaluateJavascript(it, null) }
                }
            }

            // http and https pages stay in the WebView. An intent URI loads its
            // browser_fallback_url in place or starts the parsed intent, and other schemes open
            // via ACTION_VIEW. Launch failures are swallowed, and returning true stops WebView
            // loading these itself.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                when (u.scheme?.lowercase()) {
                    "http", "https" -> return false
                    "intent" -> {
                        val it = runCatching { Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME) }.getOrNull()
                        val fb = it?.getStringExtra("browser_fallback_url")
                        if (!fb.isNullOrBlank()) v.loadUrl(fb) else if (it != null) {
                            runCatching { v.context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                    }
                    else -> {
                        runCatching {
                            v.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    u
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }
                return true
            }

            // Returning true keeps the app process alive. Bumping sunoGeneration makes SunoScreen
            // re-key and call get(), which creates a new WebView; callbacks still in waiting end
            // through their timeouts.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // web is cleared only if the crashed view is the current one.
                if (web == view) web = null

                WebHost.discard(view)
                loadProgress.intValue = 100
                WebHost.sunoGeneration.intValue++
                return true
            }
        })
        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, newProgress: Int) {
                loadProgress.intValue = newProgress
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                main.post { grantMic(app, request) }
            }

            override fun onShowFileChooser(
                webView: WebView, cb: ValueCallback<Array<Uri>>,
                params: WebChromeClient.FileChooserParams,
            ): Boolean {
                // Returning false leaves the chooser to WebView; once pickFile takes the callback,
                // it must eventually invoke it.
                val pick = pickFile ?: return false
                pick(cb)
                return true
            }
        }
        // Page scripts call this on a WebView background thread. A result whose id is already
        // gone, for example after a timeout, is ignored, and empty text becomes null.
        wv.addJavascriptInterface(object {
            @JavascriptInterface
            fun result(id: String, json: String) {
                val cb = waiting.remove(id) ?: return
                main.post { cb(json.ifBlank { null }) }
            }
        }, "SunoBridge")
        wv.loadUrl(CREATE_URL)
        return wv
    }

    /**
     * Round-tripping through JSONObject drops invalid input and makes the text a valid JS object
     * literal. With voiceId set, the page reloads with voice_id and pending carries the payload.
     * On the create page it goes to __sunoDeliver, and the evaluation result holds "ok" only when
     * the shim exists; otherwise, or on any other page, the payload is parked and the create page
     * is loaded.
     */
    fun fill(context: Context, payloadJson: String) {
        val wv = get(context)
        val json = runCatching { JSONObject(payloadJson).toString() }.getOrNull() ?: return
        val onCreate = (wv.url ?: "").contains("suno.com/create")

        val vid = voiceId
        if (vid != null) {
            pending = json
            wv.loadUrl("$CREATE_URL?voice_id=${Uri.encode(vid)}")
        } else if (onCreate) {
            wv.evaluateJavascript("(function(){ if (window.__sunoDeliver) { window.__sunoDeliver($json); return 'ok'; } return 'no'; })()") { r ->
                if (!(r ?: "").contains("ok")) {
                    pending = json
                    wv.loadUrl(CREATE_URL)
                }
            }
        } else {
            pending = json
            wv.loadUrl(CREATE_URL)
        }
    }

    fun canGoBack(): Boolean = web?.canGoBack() == true

    fun goBack() {
        web?.goBack()
    }

    fun open(context: Context, url: String) {
        get(context).loadUrl(url)
    }

    /**
     * Text of suno-fill.js, read once by create() and injected after every finished suno.com page.
     */
    private var fillScript: String? = null

    /**
     * A request without audio capture is denied, and an accepted one grants audio capture only.
     * With RECORD_AUDIO already held it grants at once; otherwise askMic's answer decides.
     */
    private fun grantMic(app: Context, request: PermissionRequest) {
        val wantsMic = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        if (!wantsMic) {
            request.deny()
            return
        }

        if (ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            return
        }

        val ask = askMic
        if (ask == null) {
            request.deny()
            return
        }
        ask { granted ->
            if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else request.deny()
        }
    }
}

/**
 * Compose-обёртка над [SunoWeb]-синглтоном.
 * Смена WebHost.sunoGeneration даёт новый ключ для AndroidView через [key],
 * и Compose заново подключает WebView синглтона.
 */
@Composable
fun SunoScreen() {
    val context = LocalContext.current
    // Reading these states subscribes SunoScreen to them, so a renderer restart or progress change
    // recomposes it.
    val generation = WebHost.sunoGeneration.intValue
    val progress = SunoWeb.loadProgress.intValue

    Box(Modifier.fillMaxSize().background(Studio.bg)) {
        key(generation) {
            AndroidView(
                factory = {
                    val wv = SunoWeb.get(context)
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // The 2 dp bar shows only while a page is loading, since loadProgress returns to 100 when
        // the page finishes.
        if (progress < 100) {
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopCenter),
                color = Studio.accent,
                trackColor = Studio.bg,
                drawStopIndicator = {}
            )
        }
    }
}
