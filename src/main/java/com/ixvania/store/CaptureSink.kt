package com.ixvania.store

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Приёмник захвата по частям. JS через addJavascriptInterface шлёт сюда куски
 * base64-строками — они идут прямо во временный файл на диске.
 */
class CaptureSink(
    private val context: Context,
    private val onDone: (id: String, file: File?) -> Unit,
) {
    private var out: FileOutputStream? = null
    private var tmp: File? = null

    @JavascriptInterface
    fun begin(id: String, @Suppress("UNUSED_PARAMETER") total: Int) {
        // Closes any stream left open by an earlier begin() that never reached done().
        runCatching { out?.close() }
        val base = AudioCache.dir(context)
        val f = File(base, "$id.part")
        // id comes from JS. If the path resolves outside the cache dir, out stays null and every
        // chunk is dropped.
        if (!isInside(base, f)) {
            tmp = null
            out = null
            return
        }
        tmp = f
        out = runCatching { FileOutputStream(f) }.getOrNull()
    }

    /**
     * Canonical paths resolve ".." and symlinks. Any I/O error counts as outside.
     */
    private fun isInside(base: File, f: File): Boolean = runCatching {
        f.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
    }.getOrDefault(false)

    @JavascriptInterface
    fun chunk(@Suppress("UNUSED_PARAMETER") id: String, b64: String) {
        // With no open stream (before begin, after done, or a rejected path), chunks are ignored,
        // and so are decode errors.
        val stream = out ?: return
        runCatching { stream.write(Base64.decode(b64, Base64.DEFAULT)) }
    }

    @JavascriptInterface
    fun done(id: String) {
        runCatching { out?.close() }
        out = null
        val tmpFile = tmp
        val dst = AudioCache.file(context, id)
        var ok = false
        if (tmpFile != null && tmpFile.length() > 50_000L &&       // больше ~50 КБ — значит трек реально пришёл
            isInside(AudioCache.dir(context), dst)
        ) {
            // The old cached file is removed first so renameTo doesn't fail on an existing target.
            dst.delete()
            ok = tmpFile.renameTo(dst)
        }
        if (!ok) tmpFile?.delete()
        // Пометку в кэше и onDone — только на главном потоке:
        // done() зовётся в фоновом потоке JS-моста.
        Handler(Looper.getMainLooper()).post {
            if (ok) SunoDownloads.cached[id] = true
            onDone(id, if (ok) dst else null)
        }
    }
}
