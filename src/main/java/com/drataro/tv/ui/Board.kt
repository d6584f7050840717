/*
 * Shows the signed-in dashboard. Board starts one effect that loads the dashboard JSON, parses it
 * with Gson and reloads it every REFRESH_MS. It keeps the last good Dashboard in data and the last
 * error text in status. The header, page tabs and error line are shared, and the scrolling area
 * below picks one of four page composables by the page index the caller passes. Each page receives
 * only its own section of the Dashboard and shows Empty when that section or its list is null. The
 * small helpers format percentages, money and status codes for those pages.
 */
package com.drataro.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.tv.data.Dashboard
import com.drataro.tv.data.Overview
import com.drataro.tv.data.Session
import com.drataro.tv.data.StaffBoard
import com.drataro.tv.data.Tasks
import com.drataro.tv.data.TvProject
import com.drataro.tv.data.errorMessage
import com.google.gson.Gson
import kotlinx.coroutines.delay

/**
 * The loop in Board waits this long after each attempt, successful or not, so a slow request
 * pushes the next one back instead of overlapping it.
 */
private const val REFRESH_MS = 30_000L          // 大屏数据刷新间隔
/**
 * Tab labels in page order; the index is compared with the page argument, so this order must match
 * the branches of the when in Board.
 */
private val PAGES = listOf("总览", "项目", "任务", "人员")
/**
 * One Gson instance serves every refresh; with a body of {} every section of the Dashboard comes
 * out null, which is why each page checks for null first.
 */
private val gson = Gson()

/**
 * 登录后的数据大屏：进入即加载，之后定时刷新；刷新失败保留上一次的数据，只在状态行提示。
 * [page] 由 MainActivity 的遥控器 ←/→ 切换（0..3）。
 */
@Composable
fun Board(page: Int) {
    // Survives recomposition but not leaving Board; it stays null until the first successful load,
    // and a later failure never clears it.
    var data by remember { mutableStateOf<Dashboard?>(null) }
    // Holds the last failure's text; a success sets it back to null, which hides the error line.
    var status by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the loop starts once when Board enters composition and is cancelled, delay
    // included, when it leaves; changing page does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            // 401 由 Session 的拦截器处理（登出），这里只显示错误
            runCatching { gson.fromJson(Session.api.dashboard(), Dashboard::class.java) }
                .onSuccess { data = it; status = null }
                .onFailure { status = errorMessage(it) }
            delay(REFRESH_MS)
        }
    }

    TvBackdrop {
        // maxHeight is measured inside the 24dp top and bottom padding, so the 640dp threshold
        // below compares the usable height, not the whole screen.
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 24.dp)) {
            // 与 Login 的 compact 同一分界：矮屏用小一档的 KPI 卡
            val kpi = if (maxHeight < 640.dp) KpiSize(30f, 14f, 12f, 12f) else KpiSize(44f, 17f, 14f, 20f)
            Column(Modifier.fillMaxSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TvLogoMark(44.dp)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text("项目数据大屏", color = tvText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        // Joins only the parts that exist: before the first load only the user
                        // name shows, and with neither part the line is empty.
                        Text(listOfNotNull(Session.user?.name, data?.updatedAt?.let { "更新于 $it" }).joinToString("  ·  "),
                            color = tvSub, fontSize = 13.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // The tab whose index equals page is bold white on the accent color, the rest
                    // grey on the track color; an index outside 0..3 highlights no tab.
                    PAGES.forEachIndexed { i, name ->
                        Text(name, color = if (i == page) Color.White else tvSub, fontSize = 17.sp,
                            fontWeight = if (i == page) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(8.dp))
                                .background(if (i == page) tvAccent else tvTrack).padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                }
                // Shown above the page whenever the last attempt failed, while the page below
                // keeps the older data.
                status?.let { Text(it, color = tvRed, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) }
                // Copied to a local val so the smart cast to non-null holds in the branches below;
                // a delegated var cannot be smart cast.
                val d = data
                // weight(1f) gives the page all the height left under the header, and the scroll
                // lets longer pages move; the scroll state is remembered once here, so the same
                // offset is shared by all four pages.
                Column(Modifier.fillMaxWidth().weight(1f).padding(top = 16.dp).verticalScroll(rememberScrollState())) {
                    // Checks data first, so no page is drawn without a Dashboard; after that, any
                    // page index other than 0, 1 or 2 falls to the people page.
                    when {
                        // Stays up as long as no load has succeeded, also when the server keeps
                        // refusing, with the error line above it.
                        d == null -> Text("正在加载…", color = tvSub, fontSize = 18.sp)
                        page == 0 -> OverviewPage(d.overview, kpi)
                        page == 1 -> ProjectsPage(d.projects)
                        page == 2 -> TasksPage(d.tasks)
                        else -> PeoplePage(d.people)
                    }
                }
            }
        }
    }
}

/**
 * Placeholder for a missing section or an empty list; it returns Unit, so the pages can write
 * return Empty().
 */
@Composable
private fun Empty() = Text("暂无数据", color = tvSub, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp))

/**
 * Takes a value already in percent: pct(20.0) gives "20.0%" and pct(37.456) gives "37.5%".
 */
private fun pct(v: Double) = "%.1f%%".format(v)
/**
 * Rounds to whole yuan with grouping: money(1234567.8) gives "¥1,234,568" when the default locale
 * groups with commas.
 */
private fun money(v: Double) = "¥%,.0f".format(v)

/**
 * Maps both project and task status codes to labels. ACTIVE and DOING share one label, an unknown
 * code passes through unchanged, and null becomes an empty string rather than null.
 */
private fun statusName(s: String?) = when (s) {
    "ACTIVE" -> "进行中"; "CLOSING" -> "收尾中"; "CLOSED" -> "已结项"
    "TODO" -> "待开始"; "DOING" -> "进行中"; "DONE" -> "已完成"
    else -> s.orEmpty()
}

/** 玻璃底的圆角块，卡片和列表行共用。 */
@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The first padding is the gap outside the card, applied before clip and background so it
    // stays transparent; the second pads the content inside the glass.
    Column(modifier.padding(4.dp).clip(RoundedCornerShape(14.dp)).background(tvGlass)
        .padding(horizontal = 18.dp, vertical = 10.dp)) { content() }
}

/**
 * A RowScope extension so each card can take weight(1f): the three cards of the first overview row
 * each get a third of the width, and the four of the second row a quarter.
 */
@Composable
private fun RowScope.Kpi(label: String, value: String, sub: String, size: KpiSize, color: Color = tvText) {
    // padV is applied before Panel's own padding, so it widens the transparent gap around the
    // card, not the glass area.
    Panel(Modifier.weight(1f).padding(vertical = size.padV.dp)) {
        Text(label, color = tvSub, fontSize = size.label.sp)
        Text(value, color = color, fontSize = size.value.sp, fontWeight = FontWeight.Bold)
        Text(sub, color = tvSub, fontSize = size.sub.sp)
    }
}

@Composable
private fun OverviewPage(o: Overview?, size: KpiSize) {
    if (o == null) return Empty()
    Row {
        Kpi("项目", "${o.projects}", "进行中 ${o.activeProjects} · 收尾 ${o.closingProjects} · 已结项 ${o.closedProjects}", size)
        Kpi("样品", "${o.samples}", "已到 ${o.arrived} · 待到 ${o.pending} · 报废 ${o.scrap}", size)
        // Red as soon as one sample is scrapped, green only at zero; with 2 of 10 scrapped the
        // server's scrapRate of 20.0 shows as 20.0%.
        Kpi("报废率", pct(o.scrapRate), "报废 ${o.scrap} / 样品 ${o.samples}", size, if (o.scrap > 0) tvRed else tvGreen)
    }
    Row {
        Kpi("任务", "${o.tasks}", "已完成 ${o.taskDone} · 进行中 ${o.taskDoing}", size)
        // taskAvg is printed as it comes with a percent sign, while taskRate goes through pct for
        // one decimal.
        Kpi("平均进度", "${o.taskAvg}%", "完成率 ${pct(o.taskRate)}", size, tvAccent)
        Kpi("审核", "${o.audits}", "审核记录", size)
        Kpi("成本合计", money(o.costTotal), "全部项目", size)
    }
}

@Composable
private fun ProjectsPage(projects: List<TvProject>?) {
    // Both null and empty show the placeholder; after this check projects is smart cast to a
    // non-null list.
    if (projects.isNullOrEmpty()) return Empty()
    projects.forEach { p ->
        Panel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, color = tvText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // A missing code, owner or stage is dropped from the line, while the status label
                // and sub-project count are always included.
                Text(listOfNotNull(p.code, statusName(p.status), p.owner?.let { "负责人 $it" }, p.stage?.let { "阶段 $it" },
                    "子项目 ${p.subProjects}").joinToString("  ·  "), color = tvSub, fontSize = 14.sp, modifier = Modifier.padding(start = 14.dp))
            }
            // A missing avgProgress shows as a dash instead of a percentage.
            Text("样品 ${p.total}（已到 ${p.arrived} / 待到 ${p.pending} / 报废 ${p.scrap}）  ·  任务 ${p.taskDone}/${p.taskTotal}" +
                "  ·  平均进度 ${p.avgProgress?.let { "$it%" } ?: "—"}", color = tvText, fontSize = 15.sp)
            // A missing budget or budget rate shows a dash. The line turns red only when
            // budgetRate is above 100, so 100.0 stays grey, 100.1 is red, and a missing rate
            // counts as 0.
            Text("预算 ${p.budget?.let(::money) ?: "—"}  ·  成本 ${money(p.totalCost)}  ·  预算使用 ${p.budgetRate?.let(::pct) ?: "—"}",
                color = if ((p.budgetRate ?: 0.0) > 100.0) tvRed else tvSub, fontSize = 15.sp)
        }
    }
}

@Composable
private fun TasksPage(t: Tasks?) {
    if (t == null) return Empty()
    // Open tasks take three fifths of the width and done tasks two fifths, from the weights 3 and
    // 2, with a 16dp spacer between them.
    Row {
        Column(Modifier.weight(3f)) {
            // The count falls back to 0 when the list is missing, matching the placeholder below
            // it.
            Text("未完成 ${t.open?.size ?: 0}", color = tvText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (t.open.isNullOrEmpty()) Empty()
            // ?.forEach draws nothing for a null list, so the placeholder is then the only content
            // of the column.
            t.open?.forEach { k ->
                Panel(Modifier.fillMaxWidth()) {
                    // An overdue task turns both lines red and adds the overdue tag.
                    Text(k.title, color = if (k.overdue) tvRed else tvText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // Project and sample are joined first, and an empty join becomes null so that
                    // it is dropped: project A with no sample gives "A", and neither gives no
                    // entry at all.
                    Text(listOfNotNull(k.assignee, listOfNotNull(k.project, k.sample).joinToString(" / ").ifEmpty { null },
                        statusName(k.status), "${k.progress}%", k.dueAt?.let { "截止 $it" }, "已逾期".takeIf { k.overdue })
                        .joinToString("  ·  "), color = if (k.overdue) tvRed else tvSub, fontSize = 14.sp)
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(2f)) {
            Text("已完成 ${t.done?.size ?: 0}", color = tvText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (t.done.isNullOrEmpty()) Empty()
            t.done?.forEach { k ->
                Panel(Modifier.fillMaxWidth()) {
                    // Done titles are always green, whatever their due date.
                    Text(k.title, color = tvGreen, fontSize = 17.sp)
                    Text(listOfNotNull(k.assignee, k.doneAt?.let { "完成于 $it" }).joinToString("  ·  "), color = tvSub, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Any state other than BUSY or WAITING counts as idle, unknown codes included.
 */
private fun stateName(s: String) = when (s) { "BUSY" -> "忙碌"; "WAITING" -> "等待"; else -> "空闲" }
/**
 * Covers the same three cases as stateName, so the two must change together.
 */
private fun stateColor(s: String) = when (s) { "BUSY" -> tvAccent; "WAITING" -> tvAmber; else -> tvGreen }

@Composable
private fun PeoplePage(staff: StaffBoard?) {
    val departments = staff?.departments
    if (departments.isNullOrEmpty()) return Empty()
    // Departments sit side by side with equal weights, 12dp apart, so more departments narrow
    // every column; nothing scrolls sideways.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        departments.forEach { dep ->
            Column(Modifier.weight(1f)) {
                Text(dep.name, color = tvText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("忙碌 ${dep.busy} · 等待 ${dep.waiting} · 空闲 ${dep.idle}", color = tvSub, fontSize = 14.sp)
                if (dep.people.isNullOrEmpty()) Empty()
                dep.people?.forEach { p ->
                    Panel(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.name, color = tvText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            p.grade?.let { Text(it, color = tvSub, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp)) }
                            // Pushes the state label to the right edge of the row.
                            Spacer(Modifier.weight(1f))
                            Text(stateName(p.state), color = stateColor(p.state), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        // With a current task the line reads like "待办 3  ·  title（进行中 40%）";
                        // without one, only the open count shows.
                        Text("待办 ${p.openCount}" + (p.taskTitle?.let { "  ·  $it（${statusName(p.taskStatus)} ${p.progress}%）" } ?: ""),
                            color = tvSub, fontSize = 14.sp)
                        val where = listOfNotNull(p.project, p.sample).joinToString(" / ")
                        // The location line is drawn only when there is a project or a sample, or
                        // the person is overdue, so a person with neither gets no blank line.
                        if (where.isNotEmpty() || p.overdue) {
                            Text(listOfNotNull(where.ifEmpty { null }, "有逾期".takeIf { p.overdue }).joinToString("  ·  "),
                                color = if (p.overdue) tvRed else tvSub, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
