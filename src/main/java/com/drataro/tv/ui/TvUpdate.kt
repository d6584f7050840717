package com.drataro.tv.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drataro.tv.data.Session
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * App 自更新 —— 检查新版(fetchRelease) → 确认后下载 → 确认安装。
 * 单例:后台轮询、界面入口、下载进度共用;已下载且用户没按"稍后",每 60s 轮询再弹窗。
 */
object TvUpdate {
    private val gate = Mutex() // check 单飞,防并发检查
    private var lastCheckAt = 0L  // 应用级 60s 节流
    private var snoozeCode = 0   // 用户点"稍后"的版本号
    private var snoozeAt = 0L
    private var installing = false
    /**
     * After the IO work, the coroutine resumes on Main, so the state writes after download run
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var release: TvRelease? by mutableStateOf(null); private set
    var prompt by mutableStateOf(false); private set        // 弹窗可见(就绪/出错二态都算)
    var progress by mutableFloatStateOf(-1f); private set   // -1 = 非下载态,否则下载中
    var readyPath by mutableStateOf<String?>(null); private set  // 已下载的 APK 本地路径
    var error by mutableStateOf<String?>(null); private set

    val dialogVisible: Boolean get() = prompt
    private val downloading get() = progress >= 0f
    /**
     * True for 10 minutes after dismiss; while snoozeAt is 0 it stays false.
     */
    private val snoozed get() = System.currentTimeMillis() - snoozeAt < 10 * 60_000L

    /** 后台轮询用,60s 节流。 */
    suspend fun maybeCheck(ctx: Context) {
        val now = System.currentTimeMillis()
        if (now - lastCheckAt < 60_000) return
        // The timestamp is taken before checking, so skipped or failed checks still count toward
        // the 60s throttle.
        lastCheckAt = now
        check(ctx)
    }

    suspend fun check(ctx: Context) {
        if (installing || downloading) return
        if (prompt && error != null) return  // 出错中别刷新抹掉
        if (readyPath != null) {   // 已就绪:未在"稍后"期内则重新弹窗
            if (!prompt && !snoozed) prompt = true
            return
        }
        // tryLock drops overlapping checks instead of queueing them; the early returns below still
        // pass through finally and unlock.
        if (!gate.tryLock()) return
        try {
            val url = Session.serverUrl
            if (url.isBlank()) return
            val r = withContext(Dispatchers.IO) { runCatching { fetchRelease(url) }.getOrNull() }
                ?: return  // 静默:下次轮询再说
            if (r.versionCode > 21) {  // 21 = 当前安装版本号
                release = r; error = null
                val existing = downloadedApk(ctx, r)
                if (existing != null) readyPath = existing.absolutePath  // 缓存命中,免重下
                // A snooze covers only the version it was given for, so a newer versionCode
                // prompts even within the 10 minutes.
                if (r.versionCode != snoozeCode || !snoozed) prompt = true
            }
        } finally { gate.unlock() }
    }

    /** 确认后才下载;已下载则直接弹窗,免重下。 */
    fun startDownload(ctx: Context) {
        val r = release ?: return
        if (readyPath != null) { prompt = true; return }
        if (downloading || installing) return
        // Setting progress to any non-negative value before launching makes downloading true at
        // once, so a second call returns before the coroutine starts.
        prompt = false; error = null; progress = 2f
        scope.launch {
            try {
                val dest = withContext(Dispatchers.IO) {
                    downloadApk(ctx, Session.serverUrl, r) { progress = it }
                }
                progress = -1f; readyPath = dest.absolutePath
                prompt = true
            } catch (e: Exception) {
                progress = -1f; error = e.message ?: "请检查网络"; prompt = true
            }
        }
    }

    fun install(ctx: Context) {
        val path = readyPath ?: return
        if (installing) return  // busy 护栏,防重复点装
        if (!ensureInstallAllowed(ctx)) return
        installing = true
        prompt = false
        runCatching { installApk(ctx, File(path)) }.onFailure {
            error = "打不开系统安装器，请检查电视是否允许安装应用"; prompt = true
        }
        installing = false
    }

    /** 用户"稍后":10 分钟内不再弹;就绪态保留。 */
    fun dismiss() {
        prompt = false; error = null
        // With no release the snooze records version 0.
        snoozeCode = release?.versionCode ?: 0; snoozeAt = System.currentTimeMillis()
    }

    fun fail(message: String) { error = message; prompt = true }
}
