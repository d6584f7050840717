package com.drataro.tv

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import com.drataro.tv.data.Session
import com.drataro.tv.ui.Board
import com.drataro.tv.ui.LoginScreen
import com.drataro.tv.ui.PmsTvTheme
import com.drataro.tv.ui.Privacy
import com.drataro.tv.ui.PrivacyGate
import com.drataro.tv.ui.TvUpdate
import com.drataro.tv.ui.UpdateHost

class MainActivity : ComponentActivity() {

    /** Current page index. */
    private val pageState = mutableIntStateOf(0)
    /**
     * Backed by Compose state so that changes made in dispatchKeyEvent recompose Board with the
     * new page.
     */
    private var page: Int
        get() = pageState.intValue
        set(value) { pageState.intValue = value }

    /** Whether the board tree is composed. Read (imperatively) by the key handler. */
    private val boardVisible: Boolean
        get() = Privacy.agreed && Session.token != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            PmsTvTheme {
                Box(Modifier.fillMaxSize()) {
                    when {
                        !Privacy.agreed -> PrivacyGate()
                        Session.token == null -> {
                            // Runs each time the login branch enters composition, so the next
                            // sign-in starts on the first page.
                            LaunchedEffect(Unit) { page = 0 }
                            LoginScreen(onDone = {})
                        }
                        else -> Board(page)
                    }
                    // The update host is only mounted once privacy consent is given.
                    if (Privacy.agreed) UpdateHost()
                }
            }
        }
    }

    /**
     * Cycle the top-level pages with ← / →, return to the first page with MENU,
     * and install a staged update with CENTER / ENTER.
     * Only acts once the board is visible and no update dialog is up, so the
     * D-pad never steers the page behind a modal.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is consumed; key-up and every other key reach the default dispatch.
        if (boardVisible && !TvUpdate.dialogVisible && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (page > 0) page -= 1
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Pages run from 0 to 3; presses past either end are still consumed but leave
                    // the page unchanged.
                    if (page < 3) page += 1
                    return true
                }
                // With no staged update this branch does not return, so the key falls through to
                // super and the focused control still receives it.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Install only once the update is staged; otherwise let the key through.
                    if (TvUpdate.readyPath != null) {
                        TvUpdate.install(this)
                        return true
                    }
                }
                KeyEvent.KEYCODE_MENU -> {
                    page = 0
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
