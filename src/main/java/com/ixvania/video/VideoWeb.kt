package com.ixvania.video

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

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
