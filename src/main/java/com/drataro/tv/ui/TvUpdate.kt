/*
 * Runs the TV app's self-update: a Compose host polls a server version endpoint, shows a dialog,
 * downloads the APK into the cache directory and hands it to the system installer. TvUpdate is a
 * singleton whose Compose state (release, prompt, progress, readyPath, error) is written by check,
 * startDownload, install and dismiss and read by UpdateHost. Data moves from fetchRelease into
 * release, then downloadApk fills readyPath, then install passes that path through
 * ensureInstallAllowed and installApk. The dialog's title and text choose failure first, then a
 * ready file, otherwise the offer to download.
 */
package com.drataro.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.drataro.tv.data.Session
import com.drataro.tv.data.TvTls
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App 自更新 —— 检查新版(fetchRelease) → 确认后下载 → 确认安装。
 * 单例:后台轮询、界面入口、下载进度共用;已下载且用户没按"稍后",每 60s 轮询再弹窗。
 */
object TvUpdate {
    private val gate = Mutex() // check 单飞,防并发检查
    private var lastCheckAt = 0L  // 应用级 60s 节流
    private var snoozeCode = 0   // 用户点"稍后"的版本号
    /**
     * Time of the last "later" press; together with SNOOZE_MS it defines the snoozed window.
     */
    private var snoozeAt = 0L
    /**
     * True only while install's synchronous body runs, so check and startDownload bail out while
     * the installer is being launched.
     */
    private var installing = false
    /**
     * Main.immediate keeps the state writes after a download on the main thread; SupervisorJob
     * keeps one failed child from cancelling the scope for later downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Holds the last release whose code passed the version comparison in check; UpdateHost shows
     * no dialog until this is non-null.
     */
    var release: TvRelease? by mutableStateOf(null); private set
    var prompt by mutableStateOf(false); private set        // 弹窗可见(就绪/出错二态都算)
    var progress by mutableFloatStateOf(-1f); private set   // -1 = 非下载态,否则下载中
    var readyPath by mutableStateOf<String?>(null); private set  // 已下载的 APK 本地路径
    var error by mutableStateOf<String?>(null); private set

    val dialogVisible: Boolean get() = prompt
    /**
     * Any non-negative value counts, including the 2f placeholder set before the first chunk
     * arrives.
     */
    private val downloading get() = progress >= 0f
    /**
     * True for ten minutes after dismiss; with snoozeAt still 0 it is false from startup.
     */
    private val snoozed get() = System.currentTimeMillis() - snoozeAt < SNOOZE_MS

    /** 后台轮询用,60s 节流。 */
    suspend fun maybeCheck(ctx: Context) {
        // UpdateHost calls this every 10 s, so only about one call in six passes the throttle; the
        // timestamp is stored before checking, so a failed fetch also waits the full 60 s.
        val now = System.currentTimeMillis()
        if (now - lastCheckAt < CHECK_INTERVAL) return
        lastCheckAt = now
        check(ctx)
    }

    /**
     * The guards run in order: busy states first, then a visible error is left alone, then an
     * already downloaded file only reopens the dialog without touching the network.
     */
    suspend fun check(ctx: Context) {
        if (installing || downloading) return
        if (prompt && error != null) return  // 出错中别刷新抹掉
        if (readyPath != null) {   // 已就绪:未在"稍后"期内则重新弹窗
            if (!prompt && !snoozed) prompt = true
            return
        }
        // tryLock instead of lock, so a second caller skips this round rather than queueing a
        // duplicate request.
        if (!gate.tryLock()) return
        try {
            val url = Session.serverUrl
            if (url.isBlank()) return
            // Any network or parse exception becomes null here, so callers never see it.
            val r = withContext(Dispatchers.IO) { runCatching { fetchRelease(url) }.getOrNull() }
                ?: return  // 静默:下次轮询再说
            if (r.versionCode > 21) {  // 21 = 当前安装版本号
                release = r; error = null
                val existing = downloadedApk(ctx, r)
                // A cached APK is reused only when downloadedApk confirmed its size, and the
                // dialog then opens straight in ready mode.
                if (existing != null) readyPath = existing.absolutePath  // 缓存命中,免重下
                // Example: after "later" on version 22, a check within ten minutes that returns 22
                // stays silent, while 23, or 22 after the snooze expires, opens the dialog.
                if (r.versionCode != snoozeCode || !snoozed) prompt = true
            }
        } finally { gate.unlock() }
    }

    /** 确认后才下载;已下载则直接弹窗,免重下。 */
    fun startDownload(ctx: Context) {
        val r = release ?: return
        if (readyPath != null) { prompt = true; return }
        if (downloading || installing) return
        // 2f lies outside 0..1, so the bar shows the indeterminate text until downloadApk reports
        // a real fraction; if neither Content-Length nor the release size is known it stays there
        // for the whole download.
        prompt = false; error = null; progress = 2f
        scope.launch {
            try {
                val dest = withContext(Dispatchers.IO) {
                    // The callback runs on the IO dispatcher once per chunk read.
                    downloadApk(ctx, Session.serverUrl, r) { progress = it }
                }
                progress = -1f; readyPath = dest.absolutePath
                prompt = true
            } catch (e: Exception) {
                // Any failure clears the progress bar and reopens the dialog in failed mode, whose
                // primary button calls startDownload again.
                progress = -1f; error = e.message ?: "请检查网络"; prompt = true
            }
        }
    }

    /**
     * Needs readyPath from a finished download; when the install permission is missing,
     * ensureInstallAllowed has already opened settings or set an error, and nothing else changes
     * here.
     */
    fun install(ctx: Context) {
        val path = readyPath ?: return
        if (installing) return  // busy 护栏,防重复点装
        if (!ensureInstallAllowed(ctx)) return
        installing = true
        prompt = false
        // Only a failure to start the installer activity is reported; what the system installer
        // does afterwards is not observed.
        runCatching { installApk(ctx, File(path)) }.onFailure {
            error = "打不开系统安装器，请检查电视是否允许安装应用"; prompt = true
        }
        installing = false
    }

    /** 用户"稍后":10 分钟内不再弹;就绪态保留。 */
    fun dismiss() {
        prompt = false; error = null
        snoozeCode = release?.versionCode ?: 0; snoozeAt = System.currentTimeMillis()
    }

    /**
     * Called by ensureInstallAllowed; the error it sets keeps check from refreshing the dialog
     * until dismiss clears it.
     */
    fun fail(message: String) { error = message; prompt = true }
}

private const val CHECK_INTERVAL = 60_000L       // 自动检查间隔
/**
 * Ten minutes, read by snoozed.
 */
private const val SNOOZE_MS = 600_000L

/**
 * Short timeouts for the small version JSON; both clients are built lazily on first use and pass
 * through TvTls.applyTo before build.
 */
private val checkClient: OkHttpClient by lazy {
    TvTls.applyTo(
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
    ).build()
}

/**
 * Longer timeouts for the APK; OkHttp's read timeout applies between reads of the stream, not to
 * the whole download.
 */
private val downloadClient: OkHttpClient by lazy {
    TvTls.applyTo(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
    ).build()
}

/**
 * 弹窗里的按钮：整块 Box 自己处理点击，没有涟漪；聚焦时换成强调底色并显示白色描边。
 */
@Composable
private fun DialogAction(
    label: String,
    primary: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // One interaction source feeds both clickable and the focus state, so the colours follow D-pad
    // focus on this Box.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(58.dp)
            .widthIn(min = 170.dp)
            .clip(shape)
            .background(if (focused) tvAccent else tvTrack)
            .then(
                if (focused) Modifier.border(2.dp, Color.White.copy(alpha = 0.9f), shape)
                else Modifier.border(1.dp, tvSub.copy(alpha = 0.35f), shape),
            )
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = when {
                // Focus takes precedence over primary, so a focused secondary button also turns
                // white.
                focused -> Color.White
                primary -> tvText
                else -> tvSub
            },
            fontSize = 19.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * 常驻在界面树里的更新宿主：自己做周期检查，自己弹窗，自己画进度条。
 */
@Composable
fun UpdateHost() {
    val ctx = LocalContext.current

    // Keyed on Unit, the loop lasts as long as UpdateHost stays composed and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) {
            TvUpdate.maybeCheck(ctx)
            delay(10_000)
        }
    }

    val r = TvUpdate.release
    // Both a release and the prompt flag are required; prompt without a release renders no dialog.
    if (r != null && TvUpdate.prompt) {
        val ready = TvUpdate.readyPath != null
        val failed = TvUpdate.error != null
        // 让弹窗里的主按钮拿到焦点
        val primaryFocus = remember { FocusRequester() }
        // Keyed on ready and failed because those change which buttons exist, so focus is
        // requested again for the new primary button; 40 tries at 50 ms give about two seconds.
        LaunchedEffect(ready, failed) {
            // 刚弹出时按钮节点不一定已经挂上树，挂上之前 requestFocus 会抛；
            // 稍等片刻重试直到成功
            repeat(40) {
                try {
                    primaryFocus.requestFocus()
                    return@LaunchedEffect
                } catch (_: Throwable) {
                }
                delay(50)
            }
        }
        // Closing with back or an outside tap counts as "later" and starts the snooze.
        AlertDialog(
            onDismissRequest = { TvUpdate.dismiss() },
            containerColor = tvCard,
            title = {
                Text(
                    when {
                        failed -> "更新失败"
                        ready -> "下载完成"
                        else -> "发现新版本 ${r.versionName}"
                    },
                    color = tvText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column {
                    when {
                        failed -> Text(TvUpdate.error.orEmpty(), color = tvRed, fontSize = 17.sp)
                        ready -> {
                            Text("新版本已下载完成。", color = tvText, fontSize = 18.sp)
                            Text(
                                "按「立即安装」后，系统会再问一次，用遥控器选右边的「继续更新」。",
                                color = tvSub,
                                fontSize = 16.sp,
                                lineHeight = 24.sp,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                        else -> {
                            val note = r.note
                            if (note.isNotBlank()) {
                                Text(note, color = tvSub, fontSize = 17.sp, lineHeight = 26.sp)
                            }
                            Text(
                                "当前版本 1.0.20 → ${r.versionName}   安装包 ${mb(r.size)}",
                                color = tvSub,
                                fontSize = 15.sp,
                                modifier = Modifier.padding(top = 10.dp),
                            )
                        }
                    }
                }
            },
            confirmButton = {
                val primary = when {
                    ready -> "立即安装"
                    failed -> "重试"
                    else -> "立即更新"
                }
                DialogAction(
                    label = primary,
                    primary = true,
                    focusRequester = primaryFocus,
                ) {
                    // Ready is tested first, so if a file exists while an error is shown the
                    // button still installs; otherwise it starts or retries the download, and
                    // startDownload just reopens the dialog when a file is already there.
                    if (ready) TvUpdate.install(ctx) else TvUpdate.startDownload(ctx)
                }
            },
            dismissButton = {
                if (!ready || failed) {
                    // Omitted in plain ready mode, where the dialog can only be closed with back,
                    // which also calls dismiss.
                    DialogAction(label = "稍后", primary = false) { TvUpdate.dismiss() }
                }
            },
        )
    }

    // 底部的下载进度条；下载完成且弹窗已关闭时改为安装入口
    val progress = TvUpdate.progress
    val readyPath = TvUpdate.readyPath
    // Visible while downloading, or when a file is ready and the dialog is hidden, for example
    // after "later" or back on the ready dialog.
    if (progress >= 0f || (readyPath != null && !TvUpdate.prompt)) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Row(
                modifier = Modifier
                    .padding(bottom = 44.dp)
                    .fillMaxWidth(0.62f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(tvCard)
                    .then(
                        // 下载好了就可以点一下直接安装
                        if (readyPath != null) Modifier.clickable { TvUpdate.install(ctx) } else Modifier,
                    )
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (readyPath != null) {
                    Text(
                        "新版本已下载，按确认键安装",
                        color = tvGreen,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Example: progress 0.25 reads 25% with a quarter-filled bar; the 2f
                            // placeholder shows the indeterminate text with an empty bar.
                            Text(
                                // 进度超过 1 时不显示百分比
                                if (progress > 1f) "正在下载安装包…" else "正在下载 ${(progress * 100).toInt()}%",
                                color = tvText,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(r?.versionName ?: "", color = tvSub, fontSize = 14.sp)
                        }
                        LinearProgressIndicator(
                            progress = { if (progress > 1f) 0f else progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 9.dp)
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = tvAccent,
                            trackColor = tvTrack,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Example: 5_242_880 bytes gives "5.0 MB"; an unknown size of 0 shows a dash.
 */
private fun mb(n: Long): String = if (n <= 0) "—" else "%.1f MB".format(n / 1024.0 / 1024.0)

/**
 * The path is appended directly, so base must already end with a slash; error throws
 * IllegalStateException, which check swallows.
 */
internal fun fetchRelease(base: String): TvRelease {
    checkClient.newCall(Request.Builder().url(base + "api/app/tv/version").build()).execute().use { resp ->
        if (!resp.isSuccessful) error("版本检查失败")
        val j = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject

        // 字段缺失或为 JSON null 时都当作没有
        fun field(key: String): JsonElement? = j.get(key)?.takeIf { !it.isJsonNull }

        // Missing fields default to 0 or empty, and a versionCode of 0 never passes the version
        // comparison in TvUpdate.check.
        return TvRelease(
            versionCode = field("versionCode")?.asInt ?: 0,
            versionName = field("versionName")?.asString ?: "",
            note = field("note")?.asString ?: "",
            size = field("size")?.asLong ?: 0,
        )
    }
}

private fun updatesDir(ctx: Context) = File(ctx.cacheDir, "updates")

// 按版本号区分安装包文件
private fun apkFile(ctx: Context, r: TvRelease) = File(updatesDir(ctx), "tv-update-${r.versionCode}.apk")

/** 已经完整下载过的这个版本的安装包；服务端给的大小对不上就当没有，别拿半截包去安装 */
internal fun downloadedApk(ctx: Context, r: TvRelease): File? {
    val f = apkFile(ctx, r)
    if (!f.isFile) return null
    // A size of 0 from the server skips the length comparison, so any existing file with that name
    // is accepted.
    if (r.size > 0 && f.length() != r.size) return null
    return f
}

internal fun downloadApk(ctx: Context, base: String, r: TvRelease, onProgress: (Float) -> Unit): File {
    downloadClient.newCall(
        Request.Builder().url(base + "api/app/tv/download?code=" + r.versionCode).build(),
    ).execute().use { resp ->
        if (!resp.isSuccessful) error("服务器上没有这个安装包")
        val body = resp.body ?: error("安装包为空")
        val dir = updatesDir(ctx).apply { mkdirs() }
        // 下载前清掉目录里的旧文件
        dir.listFiles()?.forEach { runCatching { it.delete() } }
        // Writing to a fixed temporary name and renaming at the end means the versioned file never
        // holds a partial download that downloadedApk could take as complete.
        val tmp = File(dir, "tv-update.part")
        val dst = apkFile(ctx, r)
        // Example: with a Content-Length of 20 MB, after 5 MB the callback gets 0.25; with no
        // usable length and r.size 0, total is 0 and no progress is reported.
        val total = body.contentLength().takeIf { it > 0 } ?: r.size
        body.byteStream().use { ins ->
            tmp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
        // These checks run after both streams are closed, so the file length covers everything
        // written.
        if (tmp.length() < 1024) {
            tmp.delete()
            error("安装包下载不完整")
        }
        if (r.size > 0 && tmp.length() != r.size) {
            tmp.delete()
            error("安装包大小不一致，请重试")
        }
        if (!tmp.renameTo(dst)) {
            tmp.delete()
            error("无法保存安装包")
        }
        return dst
    }
}

internal fun installApk(ctx: Context, file: File) {
    // From Android N on, a content Uri from FileProvider with read permission granted is used;
    // getUriForFile throws if no provider with that authority covers the file, and install catches
    // that.
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    } else {
        // 7.0 以下用 file:// Uri：安装器要能读到包，所以把文件设为全局可读，
        // 并给应用私有目录里的各级父目录加上执行权限
        file.setReadable(true, false)
        // Walks up from the updates directory and stops at the first parent outside the app data
        // directory.
        generateSequence(file.parentFile) { it.parentFile }
            .takeWhile { it.path.startsWith(ctx.applicationInfo.dataDir) }
            .forEach { it.setExecutable(true, false) }
        Uri.fromFile(file)
    }
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an Activity.
    ctx.startActivity(intent)
}

/**
 * 装包前检查安装权限：没有权限时尝试打开系统设置页；打不开本应用的授权页时，
 * 通过 [TvUpdate.fail] 给出提示。返回 true 表示现在就可以安装。
 */
internal fun ensureInstallAllowed(ctx: Context): Boolean {
    // 打开设置页失败（比如 ROM 里没有这个页面）时返回 false
    fun open(intent: Intent): Boolean =
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true            // 8.0 起才有这道闸
    // From O on, the app itself must hold the permission to request package installs.
    if (ctx.packageManager.canRequestPackageInstalls()) return true
    // When the per-app page opens, false is returned with no error, leaving the dialog as it was
    // so the user can come back and press install again.
    val mine = Uri.parse("package:" + ctx.packageName)
    // 优先打开本应用的「安装未知应用」授权页
    if (open(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, mine))) return false
    // 打不开就退到应用详情页，再不行就打开系统设置
    val opened = open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mine))
        || open(Intent(Settings.ACTION_SETTINGS))
    // Reached only when the per-app page could not be opened; the message depends on whether a
    // fallback settings page opened.
    TvUpdate.fail(
        if (opened) "请在设置里找到「安装未知应用」或「未知来源」，允许本应用安装后，再回来按「重试」"
        else "电视没有开放安装权限，请到「设置 → 应用」里允许本应用安装应用",
    )
    return false
}
