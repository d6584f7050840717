package com.drataro.tv

import android.app.Application
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MENU
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drataro.tv.stubs.StubServer
import java.io.File
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, kept out of the test run (surefire's default names skip it): runs the stand-in
 * from stubs/ on stubs/data.json at the port assets/app.properties names, lets Robolectric create TvApp
 * and MainActivity from the manifest as Android would, and prints the texts the screen shows.
 * -Dsteps="a,b,…" then acts as a user, printing the screen after each step: a text clicks that control,
 * label=value types into the field so labelled, ← → MENU OK press those remote keys, and 允许安装
 * gives the install permission as the system settings would. Activities the app starts are printed too.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = composeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val keys = mapOf("←" to KEYCODE_DPAD_LEFT, "→" to KEYCODE_DPAD_RIGHT, "MENU" to KEYCODE_MENU, "OK" to KEYCODE_DPAD_CENTER)

    @Test fun run() {
        val server = StubServer(URI(SERVER).port, File("stubs/data.json")).start()
        try {
            launch().use { s ->
                show("start")
                System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { step ->
                    when {
                        step in keys -> s.key(keys.getValue(step))
                        step == "允许安装" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                        '=' in step -> compose.onNodeWithText(step.substringBefore('=')).performTextInput(step.substringAfter('='))
                        else -> compose.onNodeWithText(step).performClick()
                    }
                    show(step)
                }
            }
        } finally {
            server.stop()
        }
    }

    /** Waits until the screen settles (server answers included), then prints its texts. */
    private fun show(after: String) {
        var last = ""
        var same = 0
        while (same < 5) {
            Thread.sleep(200)
            scheduler.runCurrent()
            compose.waitForIdle()
            val now = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).joinToString("\n")
            if (now == last) same++ else { last = now; same = 0 }
        }
        println("== screen after $after\n$last")
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("-> the app started $it") }
        println()
    }

    private fun texts(n: SemanticsNode): List<String> = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.EditableText)?.text,
    ) + n.children.flatMap(::texts)
}
