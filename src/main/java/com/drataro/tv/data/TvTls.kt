/*
 * Gives OkHttp a TLS setup that accepts a server chain if either the platform's default trust
 * store or one certificate bundled in the app assets accepts it. init builds both trust managers
 * once, wraps them in Composite and stores the socket factory and manager in shared object fields.
 * applyTo reads those fields, so it changes the builder only after a successful init. The attempt
 * flag is set before loading, so a failure leaves both fields null and is never retried.
 */
package com.drataro.tv.data

import android.content.Context
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * 自带 CA 兜底 —— composite 信任：系统信任 + 附带 assets/isrg_root_x1.pem，任一通过即信任。
 */
object TvTls {
    private const val CA_ASSET = "isrg_root_x1.pem"
    private var factory: SSLSocketFactory? = null
    private var manager: X509TrustManager? = null
    private var tried = false

    /** 把自定义 composite 信任接到 OkHttp builder（init 前/没加载到证书则原样返回） */
    fun applyTo(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // factory and manager are assigned together in init, so both are null or both are set.
        val f = factory ?: return builder
        val m = manager ?: return builder
        return builder.sslSocketFactory(f, m)
    }

    /** 只执行一次，失败时静默放弃 */
    fun init(ctx: Context) {
        if (tried) return
        tried = true
        runCatching {
            val system = systemManager()
            // This is a non-local return from init: with no usable asset certificate nothing is
            // installed, and callers keep OkHttp's default trust.
            val extra = assetManager(ctx) ?: return     // 附加内置 ISRG Root X1
            val composite = Composite(system, extra)
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(composite), null)
            factory = sslContext.socketFactory
            manager = composite
        }
    }

    private fun systemManager(): X509TrustManager? =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers
            .filterIsInstance<X509TrustManager>().firstOrNull()

    private fun assetManager(ctx: Context): X509TrustManager? {
        // A missing or unreadable asset gives null, but a parse error in generateCertificate
        // throws, and init's runCatching absorbs it.
        val pem = runCatching { ctx.assets.open(CA_ASSET).use { it.readBytes() } }.getOrNull() ?: return null
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(pem)) as? X509Certificate ?: return null
        // The in-memory keystore holds only this certificate, so the derived manager anchors on it
        // alone.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null); setCertificateEntry("isrg-root-x1", cert)
        }
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(ks) }.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    }

    /** 系统 OR 内置 任一信任即通过 */
    private class Composite(private val system: X509TrustManager?, private val extra: X509TrustManager) : X509TrustManager {
        /**
         * Only one manager is consulted for clients: the system one when present, otherwise the
         * asset one.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            (system ?: extra).checkClientTrusted(chain, authType)
        }
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            var first: Throwable? = null
            // Returns at the first manager that accepts; if both reject, the asset manager's
            // exception is rethrown because it ran first.
            for (m in listOfNotNull(extra, system)) {          // 先试内置 ISRG，再试系统
                try { m.checkServerTrusted(chain, authType); return }
                catch (t: Throwable) { if (first == null) first = t }
            }
            throw first ?: CertificateException("证书校验失败")
        }
        /**
         * Concatenates both issuer lists without removing duplicates.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            (system?.acceptedIssuers?.toList().orEmpty() + extra.acceptedIssuers.toList()).toTypedArray()
    }
}
