/*
 * Launches the app and checks that the personal start screen shows all five tab labels.
 */
package com.ixvania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartPersonalTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The personal start shows its five tabs. */
    @Test fun startShowsTabBar() {
        TestApp.launch()
        val texts = TestApp.texts(rule)
        // Matching is by substring, so a text that merely contains the label also passes. A
        // failure message lists every text found.
        for (t in listOf("Продюсер", "Голоса", "Библиотека", "Suno", "Настройки")) assertTrue("$t in $texts", texts.any { t in it })
    }
}
