/*
 * Drives MainActivity against the stub server to check the board. It covers the figures each page
 * draws, paging with the remote keys and its limits at both ends, and that keys are ignored while
 * the update dialog shows. It also checks the placeholder for missing sections, that a failed
 * refresh keeps the old data, and what an account refused the board sees. StubRule has order 0, so
 * it wraps the compose rule: the server starts before each test and stops after it.
 */
package com.drataro.tv

import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MENU
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drataro.tv.data.LoginResp
import com.drataro.tv.data.Session
import com.drataro.tv.data.UserInfo
import com.drataro.tv.ui.Privacy
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BoardTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = composeRule()

    @Test fun eachPageShowsTheStandInsFiguresAndTheKeysMoveBetweenThem() {
        signIn()
        launch().use { s ->
            compose.waitText("报废率")
            compose.onNodeWithText("20.0%").assertExists()                 // 2 of the 10 samples scrapped
            s.key(KEYCODE_DPAD_LEFT)                                        // already on the first page
            compose.onNodeWithText("20.0%").assertExists()
            s.key(KEYCODE_DPAD_RIGHT)
            compose.onNodeWithText("预算使用 37.5%", substring = true).assertExists()
            compose.onNodeWithText("预算 —", substring = true).assertExists()
            s.key(KEYCODE_DPAD_RIGHT)
            compose.onNodeWithText("绝缘电阻测试").assertExists()
            compose.onAllNodesWithText("已逾期", substring = true).assertCountEquals(2)   // due in 2025, not done
            s.key(KEYCODE_DPAD_RIGHT)
            compose.onNodeWithText("忙碌 2 · 等待 1 · 空闲 1").assertExists()
            s.key(KEYCODE_DPAD_RIGHT)                                       // already on the last page
            compose.onNodeWithText("忙碌 2 · 等待 1 · 空闲 1").assertExists()
            // MENU brings the last page back to the first.
            s.key(KEYCODE_MENU)
            compose.onNodeWithText("20.0%").assertExists()
        }
    }

    @Test fun keysDoNothingWhileTheUpdateDialogIsUp() {
        // Adds a release with versionCode 22, which addRelease names 1.0.21, so the app offers an
        // update soon after start.
        stub.addRelease()
        signIn()
        launch().use { s ->
            compose.waitText("报废率")
            compose.waitText("发现新版本 1.0.21")
            // Without the dialog holding the keys, this press would move to the projects page; the
            // overview must still show.
            s.key(KEYCODE_DPAD_RIGHT)
            compose.onNodeWithText("报废率").assertExists()
        }
    }

    @Test fun missingSectionsShowNoData() {
        stub.stop()
        // Binds the app's server port once the stub has stopped and answers every path with {};
        // the length 2 given to sendResponseHeaders is the byte count of that body.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", URI(SERVER).port), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) } }
            start()
        }
        try {
            Privacy.update(true)
            // Consent and login are set directly, since a login request would also get {} from
            // this server.
            Session.login(LoginResp("token", UserInfo(1, "tv", "大屏")))
            launch().use { s ->
                repeat(4) {
                    compose.waitText("暂无数据")
                    s.key(KEYCODE_DPAD_RIGHT)
                }
            }
        } finally {
            bare.stop(0)
            // Restarting the stub leaves it running for StubRule.after, which stops it.
            stub.start()
        }
    }

    @Test fun aFailedRefreshKeepsTheDataAndShowsTheError() {
        signIn()
        launch().use {
            compose.waitText("报废率")
            stub.stop()
            // Advances by the board's 30 000 ms refresh interval, so the next load runs against
            // the stopped server.
            compose.mainClock.advanceTimeBy(30_000)
            compose.waitText("连不上服务器，请检查网络或服务器地址")
            compose.onNodeWithText("20.0%").assertExists()
            stub.start()
        }
    }

    @Test fun anAccountWithoutTheBoardRightSeesTheServersMessage() {
        signIn("zhang", "zhang123")
        launch().use {
            compose.waitText("这个账号没有查看大屏的权限")
            // No dashboard ever loaded, so the loading text stays under the server's refusal.
            compose.onNodeWithText("正在加载…").assertExists()
        }
    }
}
