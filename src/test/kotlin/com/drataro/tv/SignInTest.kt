/*
 * Checks the way from first start to the board through MainActivity and the stub server. It covers
 * consent given or declined, and consent withdrawn while signed in. It tests sign-in by username
 * or phone, the error texts, a saved token at start, and the return to login when the server
 * forgets the token. Tests that call restartApp check what survives in saved state rather than in
 * memory.
 */
package com.drataro.tv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drataro.tv.data.Session
import com.drataro.tv.data.errorMessage
import com.drataro.tv.ui.Privacy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = composeRule()

    /** What a new process does before MainActivity: TvApp.onCreate reads the saved state again. */
    private fun restartApp() = ApplicationProvider.getApplicationContext<TvApp>().onCreate()

    private fun typeAndSubmit(account: String, password: String) {
        compose.onNodeWithText("账号").performTextInput(account)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    @Test fun acceptingPrivacyLeadsToLoginAlsoAfterRestart() {
        launch().use {
            compose.onNodeWithText("同意并继续").performClick()
            compose.onNodeWithText("登录").assertExists()
        }
        // After the restart the login screen must come up directly, which shows the consent was
        // saved.
        restartApp()
        launch().use { compose.onNodeWithText("登录").assertExists() }
    }

    @Test fun decliningShowsTheNoticeAndFinishes() {
        launch().use { s ->
            compose.onNodeWithText("不同意并退出").performClick()
            compose.onNodeWithText("需要同意隐私政策后才能使用").assertExists()
            // Declining shows the notice and finishes the activity.
            s.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test fun withdrawingConsentSignsOut() {
        signIn()
        launch().use {
            compose.waitText("总览")
            // Withdrawing consent brings back the gate and clears the token, and the gate still
            // shows after the restart, so the withdrawal was saved too.
            compose.runOnUiThread { Privacy.update(false) }
            compose.onNodeWithText("同意并继续").assertExists()
            assertNull(Session.token)
        }
        restartApp()
        launch().use { compose.onNodeWithText("同意并继续").assertExists() }
    }

    @Test fun usernameSignInReachesTheBoardAndIsRemembered() {
        Privacy.update(true)
        launch().use {
            // The button stays disabled while the fields are empty.
            compose.onNodeWithText("登录").assertIsNotEnabled()
            typeAndSubmit("tv", "tv123456")
            compose.waitText("总览")
            assertEquals("tv", Session.user?.username)
            compose.runOnUiThread { Session.logout() }
            // After logout, the login screen still shows the account typed before.
            compose.onNodeWithText("tv").assertExists()
        }
    }

    @Test fun phoneSignInWithTheKeyboardsDone() {
        Privacy.update(true)
        launch().use {
            compose.onNodeWithText("账号").performTextInput("13800000002")
            // The Done action with an empty password must not sign in.
            compose.onNodeWithText("密码").performImeAction()
            compose.onNodeWithText("总览").assertDoesNotExist()
            compose.onNodeWithText("密码").performTextInput("tv123456")
            compose.onNodeWithText("密码").performImeAction()
            compose.waitText("总览")
        }
    }

    @Test fun failuresShowTheErrorText() {
        Privacy.update(true)
        launch().use {
            typeAndSubmit("tv", "wrong")
            compose.waitText("账号或密码错误")
            // With the stub stopped, the same click fails to connect, and the error text changes
            // to say so.
            stub.stop()
            compose.onNodeWithText("登录").performClick()
            compose.waitText("连不上服务器，请检查网络或服务器地址")
            stub.start()
        }
        val blank = runBlocking { runCatching { Session.api.login(mapOf("username" to "", "password" to "")) } }
        assertEquals("用户名不能为空；密码不能为空", errorMessage(blank.exceptionOrNull()!!))   // a message array is joined
    }

    @Test fun savedTokenOpensTheBoardAtStart() {
        signIn()
        // Rerunning TvApp.onCreate reloads the saved token, so the app goes straight to the board.
        restartApp()
        launch().use {
            compose.waitText("总览")
            compose.onNodeWithText("登录").assertDoesNotExist()
        }
    }

    @Test fun expiredSessionReturnsToLoginAndTheFirstPage() {
        signIn()
        launch().use { s ->
            compose.waitText("报废率")
            s.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
            compose.waitText("新能源电池检测")
            stub.stop(); stub.start()           // a restarted server has forgotten the token
            // This request gets a 401 for the forgotten token, and Session signs out, which sends
            // the screen back to login.
            runBlocking { runCatching { Session.api.me() } }
            compose.waitText("登录")
            compose.onNodeWithText("密码").performTextInput("tv123456")   // the account is prefilled
            compose.onNodeWithText("登录").performClick()
            // Signing in again lands on the overview, not on the projects page shown before.
            compose.waitText("报废率")
        }
    }

    @Test fun meReturnsTheSignedInUser() {
        signIn("admin", "admin123")
        launch().use {
            val me = runBlocking { Session.api.me() }
            assertEquals("admin", me.username)
            // me also carries the account's roles; admin has exactly ADMIN.
            assertEquals(listOf("ADMIN"), me.roles)
        }
    }
}
