/*
 * Holds the login session as Compose state and builds the shared Retrofit client from it. init
 * must run before any other call: it opens the preferences, picks the server address and restores
 * the saved token and user. login and logout change that state and persist it, while the client's
 * interceptor reads the token on every request and triggers logout on a stray 401. errorMessage
 * turns failures into display text, checking the SSL subclasses before IOException because they
 * extend it.
 */
package com.drataro.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Session {

    /**
     * Backed by Compose state so the UI recomposes on change, while the private setters keep all
     * writes inside this object.
     */
    var serverUrl: String by mutableStateOf("")
        private set
    var token: String? by mutableStateOf(null)
        private set
    var user: UserInfo? by mutableStateOf(null)
        private set

    /**
     * Set only by init, so calling login, logout or lastUsername earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    /** 启动时调用：先读内置 app.properties 的服务器地址，再读上次保存的登录态 */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("pms-tv", Context.MODE_PRIVATE)
        // A missing asset or a file with no server= line gives an empty string, and the value is
        // the text after the first "=".
        val fromAssets = runCatching {
            ctx.assets.open("app.properties").bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .firstOrNull { it.startsWith("server=") }
                    ?.substringAfter("=")?.trim()
            }
        }.getOrNull().orEmpty()
        // The bundled address takes priority, and the saved one is used only when the bundled
        // address is blank.
        val raw = if (fromAssets.isNotBlank()) fromAssets
        else prefs.getString("server", "") ?: ""
        serverUrl = normalize(raw)
        if (serverUrl.isNotBlank()) prefs.edit().putString("server", serverUrl).apply()
        token = prefs.getString("token", null)
        // Unreadable saved user JSON becomes null rather than failing startup, while the token is
        // still restored.
        user = prefs.getString("user", null)?.let {
            runCatching { gson.fromJson(it, UserInfo::class.java) }.getOrNull()
        }
    }

    fun login(resp: LoginResp) {
        token = resp.token
        user = resp.user
        prefs.edit()
            .putString("token", resp.token)
            .putString("user", gson.toJson(resp.user))
            .apply()
    }

    /** 上次成功登录时使用的用户名 */
    val lastUsername: String
        get() = prefs.getString("lastUsername", null).orEmpty()

    /**
     * Stores the name as typed, not whatever the response returns, for lastUsername to prefill
     * later.
     */
    fun login(resp: LoginResp, typed: String) {
        login(resp)
        prefs.edit().putString("lastUsername", typed).apply()
    }

    /**
     * Keeps the saved server address and lastUsername.
     */
    fun logout() {
        token = null
        user = null
        prefs.edit().remove("token").remove("user").apply()
    }

    private fun normalize(url: String): String {
        var u = url.trim()
        if (u.isEmpty()) return ""
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        u = u.trimEnd('/').removeSuffix("/api")
        return "$u/"
    }

    /**
     * Built on first access with the serverUrl of that moment and reused after that.
     */
    private var _api: Api? = null
    val api: Api get() = _api ?: build().also { _api = it }

    private fun build(): Api {
        val client = TvTls.applyTo(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
        )
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                // Reading the token per request lets login and logout take effect without
                // rebuilding the client.
                token?.let { req.header("Authorization", "Bearer $it") }
                // The interceptor runs off the main thread, so logout is posted to the main
                // looper, and a 401 from the login call itself is left to the caller.
                val resp = chain.proceed(req.build())
                // 登录态失效时回到主线程清除会话
                if (resp.code == 401 && !chain.request().url.encodedPath
                        .endsWith("/auth/login")) Handler(Looper.getMainLooper()).post { logout() }
                resp
            }
            .build()
        val base = (serverUrl.ifEmpty { "http://localhost/" }) + "api/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }
}

/** 把 Retrofit/网络错误转成人话 */
fun errorMessage(e: Throwable): String = when (e) {
    is HttpException -> {
        val parsed = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            ?.let {
                runCatching {
                    // A missing "message" makes el null, and the resulting exception is caught,
                    // leaving parsed null.
                    val el = JsonParser.parseString(it).asJsonObject["message"]
                    if (el.isJsonArray) el.asJsonArray.joinToString("；") { v -> v.asString }
                    else el.asString
                }.getOrNull()
            }
        // When the body gives no usable text, falls back to a message chosen by the status code.
        parsed?.takeIf { it.isNotBlank() } ?: when (e.code()) {
            401 -> "登录已过期，请重新登录"
            403 -> "这个账号没有查看大屏的权限"
            else -> "请求失败（${e.code()}）"
        }
    }
    is UnknownHostException -> "找不到服务器，请检查网络或服务器地址"
    is SSLHandshakeException -> "连不上服务器：这台电视不信任服务器的 https 证书"
    is SSLException -> "加密连接建立失败，请检查服务器地址"
    is SocketTimeoutException -> "连接服务器超时，请检查网络"
    is IOException -> "连不上服务器，请检查网络或服务器地址"
    else -> e.message ?: e.toString()
}
