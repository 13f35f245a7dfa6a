/*
 * Tests play the JavaScript side by finding an interface registered on a WebView through its
 * Robolectric shadow and invoking a method on it by name through reflection; they read back the
 * last script the app evaluated. Private fields of the store's singletons are reached by
 * reflection too: SunoWeb's waiting calls, the downloader's busy field, the converter's current
 * job, queue and hidden WebView, and the player's current entry. This lets reset clear them.
 * answer relies on exactly one call waiting.
 */
package com.ixvania.store.music

import android.webkit.WebView
import com.ixvania.TestApp
import com.ixvania.store.Mp3Converter
import com.ixvania.store.StoreCache
import com.ixvania.store.SunoDownloader
import com.ixvania.store.SunoDownloads
import com.ixvania.store.SunoPlayback
import com.ixvania.store.SunoWeb
import org.robolectric.Shadows.shadowOf

/**
 * The page side of the store's WebViews (Robolectric runs no JavaScript): calls the registered
 * JavaScript interfaces as the pages would. Process-wide objects outlive a test, so [reset] puts
 * them back to a fresh start.
 */
internal object SunoPage {
    /**
     * Opens a private field declared on the object's class, which is then read and written with a
     * null receiver as a static.
     */
    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    private val waiting get() = field(SunoWeb, "waiting").get(null) as MutableMap<String, Any>

    fun reset() {
        waiting.clear()
        SunoWeb.voiceId = null
        StoreCache.voices = null; StoreCache.voicesError = null; StoreCache.voicesLoading = false; StoreCache.account = null
        StoreCache.songs = emptyList(); StoreCache.songsLoaded = false; StoreCache.songsError = null
        StoreCache.songsLoading = false; StoreCache.page = 0; StoreCache.endReached = false
        SunoDownloads.cached.clear(); SunoDownloads.progress.clear(); SunoDownloads.saveRequest.value = null
        // Clearing busy, current and queue leaves the downloader and converter idle, so a test's
        // first download is not refused.
        field(SunoDownloader, "busy").set(null, null)
        field(Mp3Converter, "current").set(null, null)
        (field(Mp3Converter, "queue").get(null) as MutableCollection<*>).clear()
        field(SunoPlayback, "current").set(null, null)
        // The hidden pages keep the Application they were made with; each test has a new one.
        field(Mp3Converter, "web").set(null, null)
        Mp3Converter.view.value = null
        SunoPlayback.view.value = null
        SunoDownloader.view.value = null
    }

    /** How many SunoWeb calls wait for the Suno page. */
    val pending: Int get() = waiting.size

    /** The Suno page's answer to the one waiting SunoWeb call. */
    fun answer(json: String) = call(SunoWeb.get(TestApp.context), "SunoBridge", "result", waiting.keys.single(), json)

    fun call(web: WebView?, name: String, method: String, vararg args: Any?) {
        val o = shadowOf(web!!).getJavascriptInterface(name) ?: error("no $name")
        // Picks the first public method with that name, so the arguments must fit its parameters
        // or invoke throws.
        o.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(o, *args)
    }

    /**
     * Gives an empty string when nothing was evaluated, so contains checks fail instead of
     * throwing.
     */
    fun lastJs(web: WebView?): String = shadowOf(web!!).lastEvaluatedJavascript.orEmpty()
}
