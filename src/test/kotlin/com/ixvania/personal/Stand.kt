/*
 * Helpers shared by the personal tests. They start the SunoStub server, store its address in
 * Settings, reach the app's Player and notifications, call the Producer page's JavaScript bridge,
 * and wait on conditions. Every wait idles Robolectric's main looper on each check, because app
 * work on background threads posts its results there and they would never run otherwise.
 */
package com.ixvania.personal

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.ixvania.TestApp
import com.ixvania.audio.Player
import com.ixvania.data.SettingsStore
import com.ixvania.notify.Notifier
import com.ixvania.stub.SunoStub
import com.ixvania.ui.producer.ProducerWeb
import dagger.hilt.android.EntryPointAccessors
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The server stand-in on a free loopback port, and what the personal tests do with the app around it. */
internal object Stand {
    const val KEY = "test-key"

    /**
     * start(0) binds a free loopback port; the caller owns the server and must stop it.
     */
    fun start(polls: Int = 1, cookie: Boolean = true, agent: Boolean = true): SunoStub =
        SunoStub(KEY, cookie, agent).polls(polls).start(0)

    /** What Settings keeps once the user saved the stand-in's address and [key]. */
    fun enter(stub: SunoStub, key: String = KEY, settings: SettingsStore = SettingsStore(TestApp.context)) =
        settings.also { it.update(serverUrl = stub.url(), apiKey = key) }

    /** Waits for work on other threads, running what they post to the main thread. */
    fun await(ms: Long = 15_000, cond: () -> Boolean) {
        // The deadline is wall-clock time, since background threads run in real time.
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            // Throws IllegalStateException "timed out" at the deadline instead of spinning
            // forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping 20 ms gives other threads time between checks.
            Thread.sleep(20)
        }
    }

    /**
     * Fetches the app's Player from its Hilt graph through Notifier.PlayerEntry, so tests see the
     * same instance the UI drives.
     */
    fun player(): Player = EntryPointAccessors.fromApplication(TestApp.context, Notifier.PlayerEntry::class.java).player()

    /**
     * Searches every notification posted in the test for an exact EXTRA_TITLE match, including
     * ones already replaced.
     */
    fun notified(title: String): Boolean =
        shadowOf(TestApp.context.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /** The Producer page's send button: AndroidSuno.send(payload), as the page calls it. */
    fun send(lyrics: String, style: String, title: String) {
        // Throws if the Producer web view does not exist yet or has no interface named
        // "AndroidSuno".
        val bridge = shadowOf(ProducerWeb.peek()!!).getJavascriptInterface("AndroidSuno")
        val payload = JSONObject().put("lyrics", lyrics).put("style", style).put("title", title).put("vocalGender", "female")
        // The bridge's class is not visible here, so send(String) is looked up by reflection and
        // made accessible before being invoked with the JSON text.
        bridge.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }.invoke(bridge, payload.toString())
    }

    fun shown(rule: ComposeTestRule, text: String) = TestApp.texts(rule).any { it.contains(text) }

    /**
     * Matches by substring, so "генерируется" also matches a longer row text.
     */
    fun waitShown(rule: ComposeTestRule, text: String, ms: Long = 15_000) = until(rule, ms) { shown(rule, text) }

    /** waitUntil that says what was on screen when it gave up. */
    fun until(rule: ComposeTestRule, ms: Long = 15_000, cond: () -> Boolean) =
        try { rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() } } catch (e: Throwable) { throw AssertionError("on screen: " + TestApp.texts(rule), e) }
}
