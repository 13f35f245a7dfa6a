/*
 * Covers the app's start in its store flavour: the notification permission request, the onboarding
 * slides, the paywall and its buttons, the choice between music and video, the tab bars and back
 * navigation. Each test launches MainActivity through TestApp and reads the screen's texts;
 * persistence is checked in the "store" shared preferences. TestApp.storeState(mode = "music") is
 * used before launch to begin on the music tabs. Buying waits for a token from the Producer page,
 * which never comes under Robolectric, so those tests run the clock past that wait.
 */
package com.ixvania.store.flow

import android.Manifest
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.MainActivity
import com.ixvania.TestApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Store start: launch, onboarding, paywall and purchase, mode choice, tabs and back. */
@RunWith(AndroidJUnit4::class)
class StoreFlowStoreTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The exact text shown once a buy attempt ends, checked by substring in assertShown.
     */
    private val unpaid = "Оплата в этой версии приложения недоступна — она появится в версии из RuStore"
    private val musicTabs = listOf("Продюсер", "Голоса", "Библиотека", "Suno", "Тарифы")
    /**
     * A getter, so the preferences are read again after each UI step.
     */
    private val prefs get() = TestApp.context.getSharedPreferences("store", Context.MODE_PRIVATE)

    private fun texts() = TestApp.texts(rule)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun later() = rule.onNodeWithText("Позже").performScrollTo().performClick()
    /**
     * Requiring isSelectable picks the tab itself rather than any other text with the same label.
     */
    private fun tab(text: String) = rule.onNode(hasText(text) and isSelectable())
    private fun buyButtons() = rule.onAllNodesWithText("Оформить")

    /** Lets the Producer page's 10 s token wait run out, then settles the UI. */
    private fun letTokenWaitPass() {
        // Eleven seconds of looper time is just past the ten-second wait; waitForIdle then lets
        // Compose show the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        rule.waitForIdle()
    }

    private fun assertShown(vararg wanted: String) {
        val t = texts()
        // Substring matching; the failure message lists everything on screen.
        wanted.forEach { w -> assertTrue("$w in $t", t.any { w in it }) }
    }

    @Test fun freshStartAsksForNotificationsOnlyOnce() {
        val scenario = TestApp.launch()
        scenario.onActivity {
            // The first launch asks for POST_NOTIFICATIONS.
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        scenario.recreate()
        // After recreate, no permission request is recorded, so the request is not repeated.
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test fun nextThreeTimesThenStartShowsEveryOfferWithPrice() {
        TestApp.launch()
        // Three presses from slide 01 reach the last slide, 04.
        repeat(3) { click("Дальше") }
        assertShown("04 / 04")
        click("Начать")
        assertShown(
            "38.PRO на месяц", "299 ₽ · подписка",
            "38.PRO на год", "Выгодно", "2 490 ₽ · подписка",
            "38.PRO навсегда", "4 990 ₽ · разово", "Позже",
        )
        // The two subscriptions have "Оформить" buttons and the one-time offer has "Купить".
        assertEquals(2, buyButtons().fetchSemanticsNodes().size)
        rule.onNodeWithText("Купить").assertExists()
    }

    @Test fun skipFromAMiddleSlideOpensPaywall() {
        TestApp.launch()
        click("Дальше")
        assertShown("02 / 04")
        click("Пропустить")
        assertShown("38.PRO на месяц", "Позже")
        // No "Дальше" remains, so the onboarding is gone.
        assertFalse(texts().any { "Дальше" in it })
    }

    @Test fun buyAnswersUnpaidAndButtonsComeBack() {
        TestApp.launch()
        click("Пропустить")
        // [0] is the first subscription button.
        buyButtons()[0].performClick()
        letTokenWaitPass()
        assertShown(unpaid)
        buyButtons().assertAll(isEnabled())
        rule.onNodeWithText("Купить").assertIsEnabled()
    }

    @Test fun laterThenMusicIsRememberedAcrossRelaunch() {
        val first = TestApp.launch()
        click("Пропустить")
        later()
        assertShown("Музыка", "Видео")
        // "Позже" marks the onboarding done before any mode is chosen.
        assertTrue(prefs.getBoolean("onboarded", false))
        click("Музыка")
        assertShown(*musicTabs.toTypedArray())
        rule.onNode(hasText("Музыка") and isSelectable()).assertIsSelected()
        assertEquals("music", prefs.getString("mode", null))

        // Closing and relaunching keeps the preferences, so the app returns to the music tabs with
        // Producer selected and no onboarding.
        first.close()
        TestApp.launch()
        tab("Продюсер").assertIsSelected()
        assertFalse(texts().any { "Пропустить" in it || "Позже" in it })
    }

    @Test fun modeBarSwitchesToVideoTabs() {
        TestApp.storeState(mode = "music")
        TestApp.launch()
        rule.onNode(hasText("Видео") and isSelectable()).performClick()
        tab("Клип").assertIsSelected()
        tab("Тарифы").assertExists()
        // Exact equality: no tab or label reads "Продюсер" in video mode.
        assertFalse(texts().any { it == "Продюсер" })
        assertEquals("video", prefs.getString("mode", null))
    }

    @Test fun backFromAnotherTabReturnsToProducerThenFinishes() {
        TestApp.storeState(mode = "music")
        val scenario = TestApp.launch()
        tab("Библиотека").performClick()
        tab("Библиотека").assertIsSelected()
        back(scenario)
        // The first back from another tab returns to Producer without finishing the activity.
        tab("Продюсер").assertIsSelected()
        scenario.onActivity { assertFalse(it.isFinishing) }
        back(scenario)
        // A back press on Producer finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun proTabHasNoLaterAndBlocksASecondBuyWhileBusy() {
        TestApp.storeState(mode = "music")
        TestApp.launch()
        tab("Тарифы").performClick()
        // Unlike the onboarding paywall, the Tariffs tab has no "Позже".
        assertFalse(texts().any { it == "Позже" })
        buyButtons()[0].performClick()
        // Waiting for the Producer page's id token: every buy button is busy.
        buyButtons().assertAll(isNotEnabled())
        rule.onNodeWithText("Купить").assertIsNotEnabled()
        letTokenWaitPass()
        assertShown(unpaid)
        buyButtons().assertAll(isEnabled())
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // Goes through the dispatcher, as a system back press would, and then lets Compose settle.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }
}
