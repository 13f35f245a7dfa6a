/*
 * Plays clips through an audio element inside a hidden WebView and mirrors that element's state
 * into Player. play() first registers the clip with Player as a remote source. For a clip in
 * AudioCache it points the page at a local file served on a virtual HTTPS host. For any other clip
 * it asks SunoWeb.api for the audio URL first. start() loads a small page whose script reports
 * back through the SunoPlayer bridge, and the remote object drives that page through window.__sp.
 * The shared current id drops late reports for a clip that is no longer chosen, and
 * SunoPlaybackHost keeps the service WebViews attached to the window in invisible slots.
 */
package com.ixvania.store

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.ixvania.audio.Player
import com.ixvania.ui.components.WebHost
import org.json.JSONObject

/**
 * Невидимый хост для служебных WebView: [SunoPlayback], [SunoDownloader] и [Mp3Converter].
 * Каждый WebView отсоединяется от прежнего родителя и встраивается в прозрачный слот.
 * Следом рендерится [DownloadSaveHost].
 */
@Composable
fun SunoPlaybackHost() {
    // requiredSize forces 360×640 dp even if the Box's constraints are smaller, so the WebView
    // gets a real layout while alpha 0 keeps it invisible.
    val slotMod = Modifier.requiredSize(360.dp, 640.dp).alpha(0f)
    Box(Modifier.fillMaxSize()) {
        SunoPlayback.view.value?.let { wv ->
            key(wv) {
                // factory removes the WebView from any previous parent first, because an Android
                // View can have only one parent and adding it again would throw.
                AndroidView(
                    factory = {
                        (wv.parent as? ViewGroup)?.removeView(wv)
                        wv
                    },
                    modifier = slotMod
                )
            }
        }
        // The downloader's WebView uses the same detach-and-attach pattern and the same slot size
        // as the playback view.
        SunoDownloader.view.value?.let { wv ->
            key(wv) {
                AndroidView(
                    factory = {
                        (wv.parent as? ViewGroup)?.removeView(wv)
                        wv
                    },
                    modifier = slotMod
                )
            }
        }
        Mp3Converter.view.value?.let { wv ->
            // Слот размером 1dp, alpha=0 — вьюха невидима.
            key(wv) {
                AndroidView(
                    factory = {
                        (wv.parent as? ViewGroup)?.removeView(wv)
                        wv
                    },
                    modifier = Modifier.size(1.dp).alpha(0f)
                )
            }
        }
    }
    // DownloadSaveHost is composed after the Box, outside the WebView slots.
    DownloadSaveHost()
}

/**
 * Воспроизведение клипов Suno через скрытый WebView. Ссылку на аудио даёт studio-api
 * в сессии вкладки «Suno» ([SunoWeb.api]); трек из [AudioCache] играет без сети.
 * Состояние уходит в [Player] через playRemote/updateRemote, управление — через [Player.Remote].
 */
object SunoPlayback {
    /**
     * Compose state holding the one playback WebView once get() creates it; setting it makes
     * SunoPlaybackHost attach the view.
     */
    val view = mutableStateOf<WebView?>(null)

    /**
     * Virtual host answered by WebViewAssetLoader; the page's base URL and cached audio URLs both
     * use it, so cached files load from the page's own origin.
     */
    private const val HOST = "appassets.androidplatform.net"
    /**
     * Bridge calls arrive off the main thread and are re-posted here before they touch Player.
     */
    private val main = Handler(Looper.getMainLooper())
    private var player: Player? = null
    /**
     * Id of the clip whose page reports are accepted; play() sets it and stop() clears it, so
     * reports for any other clip are ignored.
     */
    private var current: String? = null

    /** source в [Player.State] для клипа [id]. */
    fun sourceOf(id: String): String = "suno:$id"

    /**
     * For id "abc" the source is "suno:abc". Player learns about the new remote source before any
     * audio exists, and the clip then starts from cache or from the network.
     */
    fun play(context: Context, player: Player, id: String, title: String, imageUrl: String?) {
        val src = sourceOf(id)
        val st = player.state.value
        // Текущий трек без ошибки — пауза/продолжить; после ошибки — запуск заново.
        if (st.source == src && st.error == null) { player.toggle(); return }
        this.player = player
        current = id
        player.playRemote(src, title, imageUrl, remote)
        val app = context.applicationContext
        // The /audio/ path is served by the asset loader's handler over AudioCache.dir(app), so a
        // cached clip plays without a network request.
        if (AudioCache.has(app, id)) { start(app, id, "https://$HOST/audio/$id.m4a"); return }
        // SunoWeb runs this callback on the main thread, so current can be compared without
        // locking.
        SunoWeb.api(app, "/api/clip/$id") { r ->
            // Пока ждали ответ, могли включить другой трек.
            if (current != id) return@api
            // On error, the entry is updated with zero position and duration plus the message;
            // otherwise the response's audio URL is used, falling back to a fixed MP3 URL built
            // from the id.
            val err = StoreSunoData.errorOf(r)
            if (err != null) player.updateRemote(src, false, false, 0, 0, err)
            else start(app, id, StoreSunoData.audioUrl(r) ?: "https://cdn1.suno.ai/$id.mp3")
        }
    }

    /**
     * Player controls playback through this object; each method becomes a call on the page's
     * window.__sp.
     */
    private val remote = object : Player.Remote {
        override fun toggle() { js("toggle()") }
        override fun seek(ms: Int) { js("seek($ms)") }
        // current is cleared before pausing, so state events the page still sends are dropped.
        override fun stop() { current = null; js("stop()") }
    }

    /**
     * The try/catch turns a call made before the page defines window.__sp into a no-op; with no
     * WebView the call is skipped.
     */
    private fun js(call: String) {
        view.value?.evaluateJavascript("try{window.__sp.$call}catch(e){}", null)
    }

    /**
     * Loads a fresh inline page on the virtual host, replacing any earlier page and its audio;
     * JSONObject.quote turns id and url into valid JS string literals. The page reports playing as
     * not paused and not ended, loading as readyState below 3 while not paused, and times in ms,
     * with duration 0 until it is finite: 2.5 s into a 180 s track gives 2500 and 180000.
     */
    private fun start(app: Context, id: String, url: String) {
        val page = """<!doctype html><html><body><audio id="a" preload="auto"></audio><script>
(function(){
  var a = document.getElementById('a'), id = ${JSONObject.quote(id)};
  function rep(){ SunoPlayer.state(id, !a.paused && !a.ended, a.readyState < 3 && !a.paused,
    Math.round(a.currentTime * 1000), isFinite(a.duration) ? Math.round(a.duration * 1000) : 0); }
  ['play','pause','playing','waiting','timeupdate','durationchange','ended','seeked'].forEach(function(e){ a.addEventListener(e, rep); });
  a.addEventListener('error', function(){ SunoPlayer.fail(id, 'Не удалось воспроизвести трек'); });
  window.__sp = {
    toggle: function(){ if (a.paused || a.ended) a.play().catch(function(){}); else a.pause(); },
    seek: function(ms){ a.currentTime = ms / 1000; rep(); },
    stop: function(){ a.pause(); a.removeAttribute('src'); a.load(); }
  };
  a.src = ${JSONObject.quote(url)};
  a.play().catch(function(e){ SunoPlayer.fail(id, 'Не удалось воспроизвести трек: ' + e); });
})();
</script></body></html>"""
        get(app).loadDataWithBaseURL("https://$HOST/", page, "text/html", "utf-8", null)
    }

    /**
     * Creates the WebView once and reuses it. Autoplay without a user gesture is allowed because
     * playback starts from script. The asset loader returns null for requests outside its host and
     * path, so those load normally.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun get(app: Context): WebView {
        view.value?.let { return it }
        val wv = WebView(WebHost.wrap(app)).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
        }
        val loader = WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler("/audio/", WebViewAssetLoader.InternalStoragePathHandler(app, AudioCache.dir(app)))
            .build()
        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)
        }
        wv.addJavascriptInterface(object {
            // Сообщения страницы приходят не в главном потоке; для чужого клипа — игнорируются.
            @JavascriptInterface fun state(id: String, playing: Boolean, loading: Boolean, posMs: Int, durMs: Int) {
                main.post { if (current == id) player?.updateRemote(sourceOf(id), playing, loading, posMs, durMs) }
            }
            @JavascriptInterface fun fail(id: String, message: String) {
                main.post { if (current == id) player?.updateRemote(sourceOf(id), false, false, 0, 0, message) }
            }
        }, "SunoPlayer")
        // Publishing the view here is what makes SunoPlaybackHost attach it to the window.
        view.value = wv
        return wv
    }
}
