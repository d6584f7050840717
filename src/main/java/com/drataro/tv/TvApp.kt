package com.drataro.tv

import android.app.Application
import com.drataro.tv.data.Session
import com.drataro.tv.data.TvTls
import com.drataro.tv.ui.Privacy

/**
 * Application entry. Initialises the consent state, TLS setup and the session.
 */
class TvApp : Application() {
    /**
     * Runs before any activity, so the state MainActivity reads is initialised first.
     */
    override fun onCreate() {
        super.onCreate()
        Privacy.init(this)
        TvTls.init(this)
        Session.init(this)
    }
}
