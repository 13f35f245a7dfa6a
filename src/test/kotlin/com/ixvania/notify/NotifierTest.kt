/*
 * Checks Notifier's posts through Robolectric's NotificationManager shadow, finding each
 * notification by its tag. Events and progress notes are posted directly. Snackbars from
 * SunoDownloads.show are mirrored under the "mirror" tag, and whether that mirror alerts depends
 * on the activity's lifecycle state.
 */
package com.ixvania.notify

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.player.until
import com.ixvania.store.SunoDownloads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Events, progress and the snackbar mirror (either flavour). */
@RunWith(AndroidJUnit4::class)
class NotifierTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = TestApp.context
    /**
     * Returns the active notification with the given tag, or null once it is cancelled or was
     * never posted.
     */
    private fun note(tag: String): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .activeNotifications.firstOrNull { it.tag == tag }?.notification
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test fun eventsAndProgressPostUntilCancelled() {
        Notifier.init(app)
        Notifier.event("Трек готов", "Летний вечер", "gen:1")
        // A null percent makes the progress note indeterminate.
        Notifier.progress("upload", "Загрузка в Suno", "Отправляю запись…", null)
        val done = note("gen:1")!!
        assertEquals("Трек готов", done.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Летний вечер", done.text())
        val up = note("upload")!!
        // Progress notes are ongoing, so the user cannot swipe them away.
        assertTrue(up.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(up.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        Notifier.cancel("upload")
        assertNull(note("upload"))
        // Cancelling one tag leaves other notifications in place.
        assertEquals("Летний вечер", note("gen:1")?.text())
    }

    /** A caller that runs before MainActivity and off the main thread still gets its notification. */
    @Test fun progressFromAnotherThreadSetsItselfUp() {
        // Posted from a plain thread with the context passed in, and without Notifier.init being
        // called in this test.
        Thread { Notifier.progress("gen-pending", "Генерация", "2 трека в работе", 40, context = app) }
            .apply { start(); join() }
        val n = note("gen-pending")!!
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS))
        // A percent of 40 gives a determinate bar at 40.
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        // The progress channel is low importance, so it makes no sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId).importance)
    }

    /** Each snackbar is mirrored: silently while the app is on screen, with sound while it is away. */
    @Test fun snackbarIsMirroredSilentlyWhileTheAppIsOnScreen() {
        TestApp.storeState()
        val scenario = TestApp.launch()
        rule.waitForIdle()
        SunoDownloads.show("Сохранено в Музыку")
        // Mirroring is asynchronous, so the check waits for the note to appear.
        until { note("mirror") != null }
        assertEquals("Сохранено в Музыку", note("mirror")!!.text())
        // GROUP_ALERT_SUMMARY keeps this individual note silent while the activity is resumed.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, note("mirror")!!.groupAlertBehavior)
        // Advances the Compose test clock by 5 s before the next snackbar is shown.
        rule.mainClock.advanceTimeBy(5_000)

        // CREATED stops the activity, so the app counts as away from the screen.
        scenario.moveToState(Lifecycle.State.CREATED)
        SunoDownloads.show("Запись загружена")
        until { note("mirror")?.text() == "Запись загружена" }
        // The same tag is replaced, and the new note alerts with GROUP_ALERT_ALL.
        assertEquals(Notification.GROUP_ALERT_ALL, note("mirror")!!.groupAlertBehavior)
    }
}
