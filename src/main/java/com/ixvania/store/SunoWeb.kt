package com.ixvania.store

import android.view.ViewGroup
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
import com.ixvania.ui.components.WebHost
import com.ixvania.ui.theme.Studio

/**
 * Compose-обёртка над [SunoWeb]-синглтоном.
 * Смена WebHost.sunoGeneration даёт новый ключ для AndroidView через [key],
 * и Compose заново подключает WebView синглтона.
 */
@Composable
fun SunoScreen() {
    val context = LocalContext.current
    // Reading intValue subscribes this composable. A new generation value changes the key, so
    // factory runs again and reattaches the WebView.
    val generation = WebHost.sunoGeneration.intValue
    val progress = SunoWeb.loadProgress.intValue

    Box(Modifier.fillMaxSize().background(Studio.bg)) {
        key(generation) {
            // The WebView may still sit in an earlier parent, and removeView avoids the
            // single-parent exception on attach.
            AndroidView(
                factory = {
                    val wv = SunoWeb.get(context)
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // The bar hides at 100. For example, 45 becomes a fraction of 0.45.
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
