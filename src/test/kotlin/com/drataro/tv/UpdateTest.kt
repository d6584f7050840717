/*
 * Drives the app's self-update flow under Robolectric. Before each test a release is added to the
 * stub and a user is signed in, so launching the app runs an update check. The tests then watch
 * its dialog, the download into cache/updates, and the install or settings intent. TvUpdate is
 * also called directly, to rerun the check or dismiss the dialog, and its release field shows
 * whether the last check found anything newer.
 */
package com.drataro.tv

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drataro.tv.ui.TvUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    /**
     * Order 0 makes the stub the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = composeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The name carries version code 22, the same number as the served tv-22.apk, and this path
     * reappears in the content URI the install intent must carry.
     */
    private val apk get() = File(app.cacheDir, "updates/tv-update-22.apk")

    @Before fun setUp() {
        stub.addRelease()
        signIn()
    }

    /** An APK of the right size already in cache/updates, all zeros unlike the served one. */
    private fun cacheApk() = apk.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(RELEASE_SIZE)) }

    @Test fun checkDownloadAndInstall() {
        launch().use {
            compose.waitText("发现新版本 1.0.21")
            compose.onNodeWithText("修复若干问题").assertExists()
            compose.onNodeWithText("当前版本 1.0.20 → 1.0.21   安装包 1.5 MB").assertExists()
            compose.onNodeWithText("立即更新").performClick()
            compose.waitText("下载完成")
            assertTrue(apk.readBytes().contentEquals(File(stub.dir, "tv-22.apk").readBytes()))
            // Granting install permission here is what lets the click start the package viewer;
            // without it the app opens the unknown-sources settings instead.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("立即安装").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content://com.drataro.tv.files/updates/tv-update-22.apk", intent.dataString)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun laterSnoozesThatVersion() {
        launch().use { s ->
            compose.waitText("发现新版本 1.0.21")
            compose.onNodeWithText("稍后").performClick()
            // A second check after snoozing must not bring back the dialog for the same version.
            s.onActivity { runBlocking { TvUpdate.check(it) } }
            compose.onNodeWithText("发现新版本 1.0.21").assertDoesNotExist()
        }
    }

    @Test fun noDialogWithoutANewerVersion() {
        // Emptying releases and then adding only 21 leaves version 21 as the sole release, which
        // the check must not treat as newer.
        stub.edit { it.add("releases", com.google.gson.JsonArray()) }
        stub.addRelease(21)
        launch().use { s ->
            s.onActivity { runBlocking { TvUpdate.check(it) } }
            assertNull(TvUpdate.release)
        }
    }

    @Test fun anAlreadyDownloadedFileIsReused() {
        cacheApk()
        launch().use {
            compose.waitText("下载完成")
            // All zeros shows the cached file was kept rather than downloaded again, since the
            // served APK has different bytes.
            assertTrue(apk.readBytes().all { it == 0.toByte() })
        }
    }

    @Test fun installWithoutPermissionOpensTheSettings() {
        cacheApk()
        launch().use { s ->
            compose.waitText("下载完成")
            compose.runOnUiThread { TvUpdate.dismiss() }                    // the back key on the dialog
            compose.waitText("新版本已下载，按确认键安装")
            // Install permission is never granted in this test, so the confirm key must open the
            // unknown-sources settings rather than the installer.
            s.key(KeyEvent.KEYCODE_DPAD_CENTER)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
            assertEquals("package:com.drataro.tv", intent.dataString)
            // Exactly one activity is started, the settings screen, with no install attempt after
            // it.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test fun aFailedDownloadOffersRetry() {
        launch().use {
            compose.waitText("发现新版本 1.0.21")
            // The file is deleted only after the dialog appears, so the version check has already
            // succeeded and only the download fails.
            File(stub.dir, "tv-22.apk").delete()
            compose.onNodeWithText("立即更新").performClick()
            compose.waitText("更新失败")
            compose.onNodeWithText("服务器上没有这个安装包").assertExists()
            compose.onNodeWithText("重试").assertExists()
        }
    }
}
