/*
 * Checks the Settings screen against a SunoStub server. saveInSettings types an address and key
 * and presses save, after which the app runs its checks and shows each result. One test saves
 * padded values and expects them stored trimmed, every check passing and the model picker filled
 * from the server. The other saves a wrong key and expects only the server's refusal.
 */
package com.ixvania.personal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.data.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings → address and key saved trimmed, the checks, the model picker. */
@RunWith(AndroidJUnit4::class)
class SettingsPersonalTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = Stand.start()

    @After fun stop() = stub.stop()

    /**
     * Each field is scrolled into view first, because the actions need a node that is on screen.
     */
    private fun saveInSettings(url: String, key: String) {
        rule.onNodeWithText("Настройки").performClick()
        rule.onNode(hasSetTextAction() and hasText("Адрес сервера")).performScrollTo().performTextReplacement(url)
        rule.onNode(hasSetTextAction() and hasText("Ключ доступа (APP_API_KEY)")).performScrollTo().performTextReplacement(key)
        rule.onNodeWithText("Сохранить и проверить").performScrollTo().performClick()
    }

    @Test fun savedAddressAndKeyPassEveryCheckAndBringTheServersModels() {
        // An earlier session left the address without the key: the server refuses, the picker keeps its fallback.
        Stand.enter(stub, key = "")
        TestApp.launch()
        // Both values are padded with spaces and the URL has a trailing slash; the check below
        // expects exactly stub.url() and KEY, so saving trims the spaces and drops the slash.
        saveInSettings("  ${stub.url()}/ ", " ${Stand.KEY} ")
        Stand.waitShown(rule, "Кредиты Suno: 500 · тариф pro")
        val shown = TestApp.texts(rule)
        assertTrue(shown.containsAll(listOf("Сервер на связи", "Аккаунт Suno подключён", "Агент включён")))
        val saved = SettingsStore(TestApp.context).current
        assertEquals(stub.url() to Stand.KEY, saved.serverUrl to saved.apiKey)

        rule.onNodeWithText("Модель Suno").performScrollTo().performClick()
        // "v4.5+" marks the open menu; the menu is then read once for the server's names.
        rule.waitUntil(5_000) { Stand.shown(rule, "v4.5+") }
        val menu = TestApp.texts(rule)
        assertTrue(menu.containsAll(listOf("v5.5", "v5", "v6")))
        assertFalse("fallback list replaced", menu.contains("v6-wild"))
    }

    @Test fun wrongKeyGivesOneFailedCheckWithTheServersMessage() {
        Stand.enter(stub)
        TestApp.launch()
        saveInSettings(stub.url(), "wrong")
        Stand.waitShown(rule, "Неверный ключ доступа")
        val shown = TestApp.texts(rule)
        // startsWith covers every success line, with or without what follows it, so none of the
        // later checks may report.
        assertFalse(shown.any { it.startsWith("Сервер на связи") || it.startsWith("Кредиты") || it.startsWith("Агент") })
    }
}
