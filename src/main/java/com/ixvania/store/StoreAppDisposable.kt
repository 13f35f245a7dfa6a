/*
 * On dispose, clears the handlers set on the web page objects, then cancels any pending file
 * chooser.
 */
package com.ixvania.store

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ixvania.ui.producer.ProducerWeb
import com.ixvania.video.GeminiWeb
import com.ixvania.video.VideoWeb

private class StoreAppDisposable(private val pendingFiles: MutableState<ValueCallback<Array<Uri>>?>) : DisposableEffectResult {
    override fun dispose() {
        // Снимаем обработчики и отменяем незавершённый выбор файла.
        ProducerWeb.onSend = null
        ProducerWeb.pickFile = null
        GeminiWeb.pickFile = null
        VideoWeb.pickFile = null
        VideoWeb.onShow = null
        SunoWeb.pickFile = null
        SunoWeb.askMic = null
        // A null answer cancels the WebView file chooser so the page stops waiting; it comes
        // before clearing the state, which would lose the callback.
        storeAppPendingFiles(pendingFiles)?.onReceiveValue(null)
        storeAppSetPendingFiles(pendingFiles, null)
    }
}
