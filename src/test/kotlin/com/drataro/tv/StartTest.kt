/*
 * Covers start-up and connection setup. On first start the privacy gate shows and the shipped
 * server address is saved, and the privacy screen draws without error. TvTls keeps a bundled root
 * beside the system roots, and a server with a self-signed certificate is reported with a readable
 * message.
 */
package com.drataro.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drataro.tv.data.Session
import com.drataro.tv.data.TvTls
import com.drataro.tv.data.errorMessage
import com.drataro.tv.ui.fetchRelease
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = composeRule()

    @Test fun firstStartShowsPrivacyGateAndSavesServer() {
        launch().use {
            compose.onNodeWithText("同意并继续").assertExists()
            // The saved address is SERVER with a trailing slash.
            assertEquals("$SERVER/", Session.serverUrl)
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("pms-tv", Context.MODE_PRIVATE)
            assertEquals(Session.serverUrl, prefs.getString("server", null))
        }
    }

    @Test fun privacyScreenDrawsWithTheLogo() {
        launch().use { s ->
            compose.waitForIdle()
            s.onActivity { a ->
                val v = a.window.decorView
                // Draws the whole decor view into a bitmap the size of the window, so the test
                // fails if the logo or any other view throws while drawing.
                v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
            }
        }
    }

    @Test fun bundledRootIsTrustedAndAnUntrustedServerIsNamed() {
        val issuers = TvTls.applyTo(OkHttpClient.Builder()).build().x509TrustManager!!.acceptedIssuers
        assertTrue(issuers.any { "CN=ISRG Root X1" in it.subjectX500Principal.name })
        // More than one issuer shows the system roots are kept, not replaced.
        assertTrue(issuers.size > 1)                                       // beside the system's roots
        val pass = "secret".toCharArray()
        // The empty temp file is deleted so that keytool creates the keystore, since keytool
        // refuses an existing empty file.
        val store = File.createTempFile("tls", ".p12").apply { delete() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "s",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", String(pass), "-keypass", String(pass)).start().waitFor()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }, pass)
        }
        // The server side needs only key managers; the null trust managers and random source take
        // the defaults.
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls); start() }
        try {
            // The request must fail on the certificate, and errorMessage must turn that failure
            // into the text naming the untrusted https certificate.
            val e = runCatching { fetchRelease("https://127.0.0.1:${server.address.port}/") }.exceptionOrNull()!!
            assertEquals("连不上服务器：这台电视不信任服务器的 https 证书", errorMessage(e))
        } finally {
            server.stop(0)
        }
    }
}
