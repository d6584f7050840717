package com.drataro.tv

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.ComposeTestRule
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
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** The server address the app ships with (assets/app.properties); the stand-in listens on its port. */
val SERVER: String = File("src/main/assets/app.properties").readLines().first { it.startsWith("server=") }.substringAfter("=")

/** Runs the stand-in from stubs/ on a copy of its data file, which a test may [edit]. */
class StubRule : ExternalResource() {
    lateinit var dir: File
    private lateinit var server: StubServer

    override fun before() {
        dir = Files.createTempDirectory("stub").toFile()
        File("stubs/data.json").copyTo(File(dir, "data.json"))
        start()
    }

    /** Changes the data file; the stand-in reads it at each request. */
    fun edit(change: (JsonObject) -> Unit) {
        val file = File(dir, "data.json")
        file.writeText(JsonParser.parseString(file.readText()).asJsonObject.also(change).toString())
    }

    override fun after() = server.stop()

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

/** Puts TvUpdate back as a fresh start leaves it (tests share one JVM, and it is a singleton). */
@Suppress("UNCHECKED_CAST")
fun resetTvUpdate() {
    for (f in TvUpdate::class.java.declaredFields) {
        f.isAccessible = true
        when (f.name) {
            "lastCheckAt", "snoozeAt" -> f.setLong(null, 0)
            "snoozeCode" -> f.setInt(null, 0)
            "prompt\$delegate" -> (f.get(null) as MutableState<Boolean>).value = false
            "release\$delegate", "readyPath\$delegate", "error\$delegate" -> (f.get(null) as MutableState<Any?>).value = null
        }
    }
}

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
