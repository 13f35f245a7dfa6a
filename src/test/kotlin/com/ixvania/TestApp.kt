/*
 * Shared test helpers for starting MainActivity and reading the screen. storeState must run before
 * launch, so the activity reads the saved prefs when it starts. texts walks every semantics root
 * and gathers visible strings for assertions.
 */
package com.ixvania

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/**
 * Shared test helpers: start MainActivity as Android would (manifest, SunoApp, Hilt) and read
 * the texts Compose shows. Use with `createEmptyComposeRule()`.
 */
object TestApp {
    /**
     * A getter, so each use asks ApplicationProvider for the current application context.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The store UI's saved state, as an earlier run of the app leaves it ("store" prefs). */
    fun storeState(onboarded: Boolean = true, mode: String? = "music") {
        context.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarded", onboarded)
            .apply { if (mode != null) putString("mode", mode) }
            .commit()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Every text, editable text and content description on screen, in tree order. */
    fun texts(rule: ComposeTestRule): List<String> {
        // Waiting for idle first lets pending recompositions finish, so the texts match what is
        // drawn.
        rule.waitForIdle()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            // Text holds a list, because a node may carry several strings; each one is added.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            n.children.forEach(::walk)
        }
        // Every root is walked, so dialogs and popups in their own windows count too. The unmerged
        // tree keeps each string on its own node, so no text is counted twice through a merged
        // parent.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }
}
