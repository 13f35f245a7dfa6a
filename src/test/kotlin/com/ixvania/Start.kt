/*
 * Starts the app, collects every text on screen through TestApp, and saves a PNG of the window.
 * The rule has no activity of its own; TestApp.launch starts MainActivity, and the rule reads the
 * composition that activity shows. The screenshot path comes from the screen system property.
 */
package com.ixvania

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity under Robolectric as Android would, prints the texts
 * on screen and writes a PNG of it (-Dscreen=..., default target/screen.png). Not a test: run it
 * with -Dtest=Start.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * An empty rule, because ActivityScenario launches the activity instead of the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // texts waits for idle itself, so the screen has settled before it is read.
        val scenario = TestApp.launch()
        val texts = TestApp.texts(rule)
        val file = File(System.getProperty("screen") ?: "target/screen.png")
        // onActivity runs on the main thread, where drawing the view tree is allowed.
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            // The bitmap takes the laid-out size of the decor view, so the whole window, system
            // bars included, is captured.
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            file.parentFile?.mkdirs()
            // PNG is lossless, so the quality argument of 100 has no effect.
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // When the flavor property is unset, this line prints null.
        println("== ${System.getProperty("flavor")} flavour, on screen:")
        texts.forEach { println("  $it") }
        println("== screenshot: ${file.absolutePath}")
    }
}
