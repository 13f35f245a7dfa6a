package com.ixvania.ui.components

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.lang.ref.WeakReference

/**
 * Реестр хост-Activity и обёрток контекста для WebView.
 *
 * WebView получают контекст через постоянную [MutableContextWrapper]; при смене
 * Activity все живые обёртки перенаводятся на новый Activity через [attach],
 * а при его уходе — на applicationContext через [detach].
 */
object WebHost {
  /**
   * Held weakly so the registry does not keep a destroyed Activity alive.
   */
  private var activity: WeakReference<Activity>? = null
  private val wrappers = mutableListOf<WeakReference<MutableContextWrapper>>()

  /** Постоянный контекст WebView. Переживает смену Activity (baseContext перенаводится). */
  fun wrap(context: Context): Context {
    // Before any attach, or after a detach, new wrappers start on applicationContext.
    val base = activity?.get() ?: context.applicationContext
    return MutableContextWrapper(base).also { wrapper ->
      synchronized(wrappers) {
        // Cleared references are pruned on each wrap so dead entries do not pile up.
        wrappers.removeAll { it.get() == null }
        wrappers += WeakReference(wrapper)
      }
    }
  }

  /** Запоминает текущий Activity и перенаводит на него все живые обёртки. */
  fun attach(a: Activity) {
    activity = WeakReference(a)
    synchronized(wrappers) {
      wrappers.forEach { it.get()?.baseContext = a }
    }
  }

  /** Если уходит текущий Activity — обёртки, смотревшие на него, переводятся на applicationContext. */
  fun detach(a: Activity) {
    // A late detach from an older Activity, after a newer one has attached, is ignored.
    if (activity?.get() !== a) return
    activity = null
    synchronized(wrappers) {
      wrappers.forEach { w ->
        val wrapper = w.get()
        // Only wrappers still pointing at the leaving Activity are moved.
        if (wrapper != null && wrapper.baseContext === a) wrapper.baseContext = a.applicationContext
      }
    }
  }

  /** Убирает из UA WebView метки «; wv» и «Version/…», чтобы он выглядел как UA Chrome. */
  fun chromeUserAgent(ua: String): String =
      ua.replace("; wv", "").replace(Regex("Version/[\\d.]+ "), "")

  /**
   * Отцепить WebView от родителя и уничтожить; ошибки destroy() игнорируются.
   */
  fun discard(view: WebView) {
    (view.parent as? ViewGroup)?.removeView(view)
    runCatching { view.destroy() }
  }

  val producerGeneration: MutableIntState = mutableIntStateOf(0)
  val sunoGeneration: MutableIntState = mutableIntStateOf(0)
}
