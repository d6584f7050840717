/*
 * Keeps a per-version record of whether the user accepted the privacy notice, and shows the TV
 * consent screen that sets it. Privacy holds the answer in Compose state backed by shared
 * preferences, so any composable reading agreed recomposes when update changes it. init must run
 * first: before it, agreed is false and update changes only memory, since prefs is null.
 * PrivacyGate's accept button calls Privacy.update(true); declining closes the activity and saves
 * nothing.
 */
package com.drataro.tv.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.drataro.tv.data.Session

/**
 * 个人信息处理告知书（隐私政策）同意状态的极简存储。
 *
 * 设计要点：
 *  • 状态用 mutableStateOf 保存，[agreed] 读取时 Compose 会自动订阅，
 *    无需手动触发重组。
 *  • 版本字符串 [VERSION] 写入 SP；已存版本与 [VERSION] 不一致时
 *    [agreed] 判定为未同意。
 *  • [update] 写盘；撤回同意时调 [Session.logout]。
 */
object Privacy {

    /**
     * Consent is tied to this string, so changing it makes every stored consent read as not agreed
     * at the next init.
     */
    private const val VERSION = "v1.0"

    private const val FILE = "pms-tv-privacy"
    private const val KEY = "agreed"

    /**
     * Stays null until init runs, and update skips the disk write while it is null.
     */
    private var prefs: SharedPreferences? = null

    // Compose-observed state. Read by `agreed`, written by `init` and `update`.
    private val agreedState = mutableStateOf(false)

    /**
     * True 表示当前版本下用户已签字。版本号变化时判定为未签。
     */
    val agreed: Boolean
        get() = agreedState.value

    /**
     * Both stored values must match before agreed becomes true. For example, agreed=true with
     * version "v0.9" loads as false, and a missing version reads as "", which also loads as false.
     */
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val sp = prefs ?: return
        agreedState.value = sp.getBoolean(KEY, false) && sp.getString("version", "") == VERSION
    }

    /**
     * Sets the in-memory state first, so observing UI updates at once, then writes the same answer
     * to preferences.
     */
    fun update(value: Boolean) {
        agreedState.value = value
        prefs?.edit {
            putBoolean(KEY, value)
            // Withdrawing consent clears the stored version as well as writing false, so nothing
            // stale remains to match a later VERSION.
            if (value) putString("version", VERSION) else remove("version")
        }
        // 撤回同意 = 已有的登录态作废。
        if (!value) {
            Session.logout()
        }
    }
}

@Composable
fun PrivacyGate() {
    // Null when the composition context is not an Activity; declining then shows the warning but
    // closes nothing.
    val activity = LocalContext.current as? Activity
    // Set only when the user declines, just before finishing, so the warning may show only
    // briefly.
    var declined by remember { mutableStateOf(false) }
    val allowFocus = remember { FocusRequester() }
    // Move D-pad focus to the accept button once; failures are ignored.
    LaunchedEffect(Unit) {
        runCatching { allowFocus.requestFocus() }
    }

    TvBackdrop {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 80.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            BrandLogo(84.dp)
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text("项目数据大屏", color = tvText, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text("示例企业", modifier = Modifier.padding(top = 6.dp), color = tvSub, fontSize = 15.sp)
            }

            Text("用户协议与隐私政策", modifier = Modifier.fillMaxWidth().padding(top = 20.dp), color = tvText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The weight with fill = false lets the notice shrink to the space left and scroll
            // inside it, so the buttons below stay on screen however long the text is.
            Text(
                "欢迎使用「项目数据大屏」。本应用是企业内部管理工具，不面向公众开放注册，账号由你所在企业的管理员创建。\n\n" +
                    "为了展示项目数据，本应用会读取你在企业系统内的账号信息（姓名、角色）和项目、样品、任务的汇总数据，这些数据只用于在本机屏幕上展示，不会上传到任何第三方，也不会用于广告或用户画像。\n\n" +
                    "本应用仅使用网络权限来访问企业自建服务器，不采集通讯录、位置、相册、麦克风等信息，也不含任何第三方广告或统计 SDK。\n\n" +
                    "本应用会自动检查新版本，发现更新时提示你下载安装包，安装由系统完成。\n\n" +
                    "同意后即可登录查看；你也可以随时在电视系统设置中清除本应用数据来撤回同意。",
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .padding(top = 10.dp)
                    .verticalScroll(rememberScrollState()),
                color = tvSub,
                fontSize = 15.sp,
                lineHeight = 26.sp,
            )
            if (declined) {
                Text("需要同意隐私政策后才能使用", modifier = Modifier.padding(top = 10.dp), color = tvRed, fontSize = 14.sp)
            }
            // The gate does not hide itself; what replaces it depends on code that reads
            // Privacy.agreed, which this click makes true and saves.
            Button(
                onClick = { Privacy.update(true) },
                modifier = Modifier.widthIn(min = 260.dp).padding(top = 22.dp).focusRequester(allowFocus),
            ) { Text("同意并继续") }
            // Exits without calling Privacy.update, so no refusal is stored and the gate appears
            // again at the next launch.
            TextButton(onClick = { declined = true; activity?.finish() }) { Text("不同意并退出") }
        }
    }
}
