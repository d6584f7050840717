package com.drataro.tv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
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

    private const val VERSION = "v1.0"

    private const val FILE = "pms-tv-privacy"
    private const val KEY = "agreed"

    private var prefs: SharedPreferences? = null

    // Compose-observed state. Read by `agreed`, written by `init` and `update`.
    private val agreedState = mutableStateOf(false)

    /**
     * True 表示当前版本下用户已签字。版本号变化时判定为未签。
     */
    val agreed: Boolean
        get() = agreedState.value

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val sp = prefs ?: return
        // Consent counts only if the flag is set and the stored version equals VERSION, so
        // changing VERSION makes every earlier consent read as not agreed.
        val saved = sp.getBoolean(KEY, false) && sp.getString("version", "") == VERSION
        agreedState.value = saved
    }

    fun update(value: Boolean) {
        agreedState.value = value
        // Before init, prefs is null, so the choice is kept only in memory and lost on restart.
        prefs?.edit {
            putBoolean(KEY, value)
            if (value) putString("version", VERSION) else remove("version")
        }
        // 撤回同意 = 已有的登录态作废。
        if (!value) {
            Session.logout()
        }
    }
}
