/*
 * Launches without writing any saved store state, so the app starts as on a first run and should
 * show onboarding.
 */
package com.ixvania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartStoreTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** A fresh store start shows the first onboarding slide. */
    @Test fun freshStartShowsFirstSlide() {
        TestApp.launch()
        val texts = TestApp.texts(rule)
        // "01 / 04" is the slide counter; the other texts are the first slide's title and its two
        // buttons.
        for (t in listOf("01 / 04", "Продюсер", "Дальше", "Пропустить")) assertTrue("$t in $texts", texts.any { t in it })
    }
}
