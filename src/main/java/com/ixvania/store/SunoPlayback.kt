package com.ixvania.store

import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Невидимый хост для служебных WebView: [SunoPlayback], [SunoDownloader] и [Mp3Converter].
 * Каждый WebView отсоединяется от прежнего родителя и встраивается в прозрачный слот.
 * Следом рендерится [DownloadSaveHost].
 */
@Composable
fun SunoPlaybackHost() {
    // requiredSize ignores the Box's constraints, so these hidden WebViews always lay out at
    // 360×640 dp.
    val slotMod = Modifier.requiredSize(360.dp, 640.dp).alpha(0f)
    Box(Modifier.fillMaxSize()) {
        SunoPlayback.view.value?.let { wv ->
            key(wv) {
                // A View may have only one parent, so factory detaches it first. key(wv) reruns
                // factory when the state holds a new instance.
                AndroidView(
                    factory = {
                        (wv.parent as? ViewGroup)?.removeView(wv)
                        wv
                    },
                    modifier = slotMod
                )
            }
        }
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
    // Rendered after the Box and outside it, not inside the full-size slot container.
    DownloadSaveHost()
}
