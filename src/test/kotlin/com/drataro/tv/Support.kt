package com.drataro.tv

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.drataro.tv.data.Session
import com.drataro.tv.stubs.StubServer
import com.drataro.tv.ui.Privacy
import com.drataro.tv.ui.TvUpdate
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The server address the app ships with (assets/app.properties); the stand-in listens on its port. */
val SERVER: String = File("src/main/assets/app.properties").readLines().first { it.startsWith("server=") }.substringAfter("=")

/** Runs the stand-in from stubs/ on a copy of its data file, which a test may [edit]. */
class StubRule : ExternalResource() {
    lateinit var dir: File
    private lateinit var server: StubServer

    override fun before() {
        wakeComposeDispatcher()
        resetTvUpdate()
        dir = Files.createTempDirectory("stub").toFile()
        File("stubs/data.json").copyTo(File(dir, "data.json"))
        start()
    }

    override fun after() {
        // Runs last, before Robolectric drops the main looper's queue: a Compose dispatch still queued
        // there would be lost, and Compose's per-JVM AndroidUiDispatcher.Main would never run again.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** Changes the data file; the stand-in reads it at each request. */
    fun edit(change: (JsonObject) -> Unit) {
        val file = File(dir, "data.json")
        file.writeText(JsonParser.parseString(file.readText()).asJsonObject.also(change).toString())
    }

    fun start() { server = StubServer(URI(SERVER).port, File(dir, "data.json")).start() }

    fun stop() = server.stop()
}

/** Puts a release of [code] with a file of [size] bytes into the stand-in's data. */
fun StubRule.addRelease(code: Int = 22, size: Int = RELEASE_SIZE) {
    File(dir, "tv-$code.apk").writeBytes(ByteArray(size) { it.toByte() })
    edit { it.getAsJsonArray("releases").add(JsonParser.parseString(
        """{"versionCode":$code,"versionName":"1.0.${code - 1}","note":"修复若干问题","file":"tv-$code.apk"}""")) }
}

const val RELEASE_SIZE = 1_572_864

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ActivityScenario<MainActivity>.key(code: Int) = onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }

/** Consent given and signed in through the stand-in, as the screens would leave it. */
fun signIn(account: String = "tv", password: String = "tv123456") {
    Privacy.update(true)
    Session.login(runBlocking { Session.api.login(mapOf("username" to account, "password" to password)) }, account)
}

/**
 * Compose's per-JVM AndroidUiDispatcher.Main stops for good when Robolectric drops, between two tests,
 * the main-looper message it had posted (its "scheduled" flag stays set); posting its dispatch again
 * lets the next test's state changes reach the screen. An extra dispatch with nothing queued does nothing.
 */
private fun wakeComposeDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)
    (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
}

/** Puts TvUpdate back as a fresh start leaves it (tests share one JVM, and it is a singleton). */
@Suppress("UNCHECKED_CAST")
fun resetTvUpdate() {
    for (f in TvUpdate::class.java.declaredFields) {
        f.isAccessible = true
        when (f.name) {
            "lastCheckAt", "snoozeAt" -> f.setLong(null, 0)
            "snoozeCode" -> f.setInt(null, 0)
            "installing" -> f.setBoolean(null, false)
            // A check the last test left in flight unlocks this once its request fails; unlocking it here
            // instead would make that check's own unlock throw and cancel the next test's effects.
            "gate" -> (f.get(null) as Mutex).run { repeat(500) { if (isLocked) Thread.sleep(10) } }
            "prompt\$delegate" -> (f.get(null) as MutableState<Boolean>).value = false
            "progress\$delegate" -> (f.get(null) as MutableFloatState).floatValue = -1f
            "release\$delegate", "readyPath\$delegate", "error\$delegate" -> (f.get(null) as MutableState<Any?>).value = null
        }
    }
}

/** The running test's effect scheduler; [composeRule] makes it. */
var scheduler = TestCoroutineScheduler()
    private set

/**
 * The compose rule for a test. In the app, effects resume on the main thread; the rule's default
 * dispatcher would resume them on OkHttp's threads, where an answer can reach Compose while it is
 * laying out, and the screen then misses it. Here they queue until [waitText] (or the start) runs them
 * on the test thread.
 */
@OptIn(ExperimentalTestApi::class)
fun composeRule() = createEmptyComposeRule(StandardTestDispatcher(TestCoroutineScheduler().also { scheduler = it }))

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { scheduler.runCurrent(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
