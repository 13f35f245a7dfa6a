/*
 * Downloads one Suno clip at a time and turns it into an MP3 that the user can save. download
 * claims the busy slot, then either reuses a cached file or asks the Suno API for the clip's audio
 * address. fetch runs a script in a hidden WebView that sends the bytes to CaptureSink as base64
 * chunks. toMp3 converts the result and, if conversion fails, saves the original file instead.
 * Every path ends in finish, which frees the slot, drops the progress entry and reports any error.
 */
package com.ixvania.store

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import com.ixvania.ui.components.WebHost
import java.io.File
import org.json.JSONObject

/**
 * Скачивание клипа Suno: скрытая страница на suno.com берёт аудио (ссылку даёт studio-api
 * в сессии вкладки «Suno») и по частям base64 шлёт его в [CaptureSink] → [AudioCache].
 * Дальше [Mp3Converter] делает MP3, и [DownloadSaveHost] спрашивает, куда сохранить.
 */
object SunoDownloader {
    /**
     * The one WebView shared by all downloads. It is created on the first fetch and stays set
     * afterwards.
     */
    val view = mutableStateOf<WebView?>(null)

    /** id скачиваемого клипа: одна страница — одно скачивание за раз. */
    private var busy: String? = null

    fun download(context: Context, id: String, title: String) {
        val app = context.applicationContext
        // A second request during a download is refused with a message, and the running download
        // is left untouched.
        if (busy != null) { SunoDownloads.show("Уже скачиваю другой трек — подожди"); return }
        busy = id
        // Progress starts at 0 on both the cached and the network path; finish removes the entry
        // again.
        SunoDownloads.progress[id] = 0f
        // Уже в кэше — сразу в MP3.
        if (AudioCache.has(app, id)) { toMp3(app, id, title, AudioCache.file(app, id)); return }
        SunoDownloads.show("Скачиваю «$title»…")
        SunoWeb.api(app, "/api/clip/$id") { r ->
            val err = StoreSunoData.errorOf(r)
            // On an API error the slot is freed here. Otherwise, when no audio address is
            // returned, the code falls back to a CDN address built from the id.
            if (err != null) finish(id, "Не удалось скачать «$title»: $err")
            else fetch(app, id, title, StoreSunoData.audioUrl(r) ?: "https://cdn1.suno.ai/$id.mp3")
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun fetch(app: Context, id: String, title: String, url: String) {
        val wv = view.value ?: WebView(WebHost.wrap(app)).apply {
            settings.javaScriptEnabled = true
            view.value = this
        }
        // Новый приёмник на каждое скачивание; интерфейс появится после загрузки страницы ниже.
        wv.addJavascriptInterface(CaptureSink(app) { got, file ->
            if (file == null) finish(got, "Не удалось скачать «$title»")
            else toMp3(app, got, title, file)
        }, "CaptureSink")
        // The script always calls CaptureSink.done, even when the response is not ok or fetch
        // throws, so the sink can report a null file and finish still runs. CH = 196608 is 3 ×
        // 65536, so every chunk except the last encodes to base64 without padding, and the decoded
        // pieces join back into the exact bytes.
        val page = """<!doctype html><html><body><script>
(async function(){
  var id = ${JSONObject.quote(id)};
  CaptureSink.begin(id, 0);
  try {
    var r = await fetch(${JSONObject.quote(url)});
    if (r.ok) {
      var b = new Uint8Array(await r.arrayBuffer()), CH = 196608;
      for (var i = 0; i < b.length; i += CH) {
        var s = '', p = b.subarray(i, i + CH);
        for (var j = 0; j < p.length; j++) s += String.fromCharCode(p[j]);
        CaptureSink.chunk(id, btoa(s));
      }
    }
  } catch (e) {}
  CaptureSink.done(id);
})();
</script></body></html>"""
        // The suno.com base URL gives the inline script that page's origin for its fetch.
        wv.loadDataWithBaseURL("https://suno.com/", page, "text/html", "utf-8", null)
    }

    private fun toMp3(app: Context, id: String, title: String, m4a: File) {
        Mp3Converter.convert(app, id, onProgress = { SunoDownloads.progress[id] = it }) { ok, err ->
            if (ok) {
                // finish runs before requestSave, so the busy slot is already free when the save
                // prompt appears.
                finish(id, null)
                SunoDownloads.requestSave(id, title)
            } else {
                // MP3 не вышел — сохраняем исходный m4a в «Музыку».
                val where = runCatching { MusicSaver.save(app, m4a, title) }.getOrNull()
                // Both branches free the slot; the message tells whether the unconverted file was
                // saved and where.
                finish(id, if (where != null) "MP3 не получился ($err) — сохранил m4a: $where"
                           else "Не удалось сохранить «$title»: $err")
            }
        }
    }

    private fun finish(id: String, error: String?) {
        // The slot is only cleared when it belongs to this id, so a stray callback for another
        // clip leaves the current download busy.
        if (busy == id) busy = null
        SunoDownloads.progress.remove(id)
        error?.let { SunoDownloads.say(it) }
    }
}
