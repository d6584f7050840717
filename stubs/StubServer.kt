/**
 * A small stand-in for the company's project-management server, used by the tests and by the
 * README's quick start. It serves only the calls the app makes and computes every answer from
 * its JSON data file, which it re-reads on every request so the file may be edited while it runs.
 * Tokens live only in memory, so a restarted stand-in answers 401 to old ones.
 */
package com.drataro.tv.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer(private val port: Int, private val dataFile: File) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val tokens = ConcurrentHashMap<String, Int>()
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    fun start(): StubServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/") { handle(it) }
        server.executor = executor
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val reply = runCatching { route(ex) }.getOrElse { fail(500, "服务器内部错误：${it.message}") }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val data by lazy { gson.fromJson(dataFile.readText(), Data::class.java) }
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /api/auth/login" -> login(data, ex.requestBody.reader().readText())
            "GET /api/auth/me" -> withUser(data, ex) { json(200, userJson(it)) }
            "GET /api/tv/dashboard" -> withUser(data, ex) {
                if (canSeeBoard(it)) json(200, dashboard(data)) else fail(403, "这个账号没有查看大屏的权限")
            }
            "GET /api/app/tv/version" -> version(data)
            "GET /api/app/tv/download" -> download(data, param(ex, "code")?.toIntOrNull())
            else -> fail(404, "接口不存在")
        }
    }

    private fun json(code: Int, body: Any) = Reply(code, gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun fail(code: Int, message: Any) = json(code, mapOf("message" to message))

    private fun param(ex: HttpExchange, name: String): String? =
        ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    private fun login(data: Data, body: String): Reply {
        val form = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
        val account = form.text("username").trim()
        val password = form.text("password")
        val problems = listOfNotNull(
            "用户名不能为空".takeIf { account.isBlank() },
            "密码不能为空".takeIf { password.isBlank() },
        )
        if (problems.isNotEmpty()) return fail(400, problems)
        val user = data.users.firstOrNull { account in listOf(it.username, it.phone) && it.password == password }
            ?: return fail(401, "账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return json(200, mapOf("token" to token, "user" to userJson(user)))
    }

    private fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private inline fun withUser(data: Data, ex: HttpExchange, answer: (User) -> Reply): Reply {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { tokens[it] }?.let { id -> data.users.firstOrNull { it.id == id } }
        return if (user == null) fail(401, "登录已过期，请重新登录") else answer(user)
    }

    private fun userJson(u: User) = mapOf("id" to u.id, "username" to u.username, "name" to u.name, "roles" to u.roles)

    private fun canSeeBoard(u: User) = "ADMIN" in u.roles || "TV" in u.roles

    private fun version(data: Data): Reply {
        val r = data.releases.maxByOrNull { it.versionCode } ?: return fail(404, "暂无版本")
        return json(200, mapOf(
            "versionCode" to r.versionCode, "versionName" to r.versionName,
            "note" to r.note, "size" to releaseFile(r).length(),
        ))
    }

    private fun download(data: Data, code: Int?): Reply {
        val file = data.releases.firstOrNull { it.versionCode == code }?.let { releaseFile(it) }
        if (file == null || !file.isFile) return fail(404, "服务器上没有这个安装包")
        return Reply(200, file.readBytes(), "application/vnd.android.package-archive")
    }

    private fun releaseFile(r: Release) = File(dataFile.absoluteFile.parentFile, r.file)
}

// ---- the dashboard: every figure is computed from the data file ----

private fun dashboard(d: Data): Map<String, Any?> {
    val today = LocalDate.now()
    val (open, done) = d.tasks.partition { it.isOpen }
    return mapOf(
        "updatedAt" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
        "overview" to overview(d),
        "projects" to d.projects.filter { it.parentId == null }.map { projectCard(d, it) },
        "tasks" to mapOf(
            "open" to open.sortedWith(BY_DUE).map { taskCard(d, it, today) },
            "done" to done.sortedByDescending { it.doneAt }.map { taskCard(d, it, today) },
        ),
        "people" to mapOf("departments" to d.departments.map { departmentCard(d, it, today) }),
    )
}

private fun overview(d: Data): Map<String, Any> {
    val done = d.tasks.count { !it.isOpen }
    return mapOf(
        "projects" to d.projects.size,
        "activeProjects" to d.projects.count { it.status == "ACTIVE" },
        "closingProjects" to d.projects.count { it.status == "CLOSING" },
        "closedProjects" to d.projects.count { it.status == "CLOSED" },
        "samples" to d.samples.size,
        "scrapRate" to (percent(d.samples.count { it.state == "scrap" }, d.samples.size) ?: 0.0),
        "tasks" to d.tasks.size,
        "taskDone" to done,
        "taskDoing" to d.tasks.count { it.status == "DOING" },
        "taskAvg" to (avgProgress(d.tasks) ?: 0),
        "taskRate" to (percent(done, d.tasks.size) ?: 0.0),
        "audits" to d.audits.size,
        "costTotal" to d.costs.sumOf { it.amount },
    ) + sampleCounts(d.samples)
}

private fun projectCard(d: Data, p: Project): Map<String, Any?> {
    val samples = d.samples.filter { it.projectId == p.id }
    val tasks = d.tasks.filter { it.projectId == p.id }
    val cost = d.costs.filter { it.projectId == p.id }.sumOf { it.amount }
    return mapOf(
        "id" to p.id, "name" to p.name, "code" to p.code, "status" to p.status, "owner" to p.owner, "stage" to p.stage,
        "subProjects" to d.projects.count { it.parentId == p.id },
        "total" to samples.size,
        "taskTotal" to tasks.size,
        "taskDone" to tasks.count { !it.isOpen },
        "avgProgress" to avgProgress(tasks),
        "budget" to p.budget,
        "totalCost" to cost,
        "budgetRate" to p.budget?.let { percent(cost, it) },
    ) + sampleCounts(samples)
}

private fun taskCard(d: Data, t: Task, today: LocalDate) = mapOf(
    "id" to t.id, "title" to t.title, "status" to t.status, "progress" to t.progress,
    "dueAt" to t.dueAt, "doneAt" to t.doneAt, "overdue" to t.overdue(today),
    "assignee" to d.person(t.assigneeId)?.name, "sample" to d.sample(t.sampleId)?.code,
    "project" to d.project(t.projectId)?.name, "projectId" to t.projectId,
)

private fun departmentCard(d: Data, dept: Department, today: LocalDate): Map<String, Any?> {
    val members = d.people.filter { it.departmentId == dept.id }
    val states = members.map { personState(openTasks(d, it)) }
    return mapOf(
        "id" to dept.id, "name" to dept.name,
        "busy" to states.count { it == "BUSY" },
        "waiting" to states.count { it == "WAITING" },
        "idle" to states.count { it == "IDLE" },
        "people" to members.map { personCard(d, it, today) },
    )
}

private fun personCard(d: Data, p: Person, today: LocalDate): Map<String, Any?> {
    val open = openTasks(d, p)
    val current = open.firstOrNull { it.status == "DOING" } ?: open.firstOrNull()
    return mapOf(
        "id" to p.id, "name" to p.name, "state" to personState(open), "openCount" to open.size,
        "taskTitle" to current?.title, "taskStatus" to current?.status, "progress" to (current?.progress ?: 0),
        "project" to d.project(current?.projectId)?.name, "sample" to d.sample(current?.sampleId)?.code,
        "overdue" to open.any { it.overdue(today) }, "grade" to p.grade,
    )
}

/** A person's tasks that are not DONE, earliest due first. */
private fun openTasks(d: Data, p: Person) = d.tasks.filter { it.assigneeId == p.id && it.isOpen }.sortedWith(BY_DUE)

private fun personState(open: List<Task>) = when {
    open.any { it.status == "DOING" } -> "BUSY"
    open.isNotEmpty() -> "WAITING"
    else -> "IDLE"
}

private val BY_DUE = compareBy<Task, String?>(nullsLast()) { it.dueAt }

/** arrived / pending / scrap counts of the given samples. */
private fun sampleCounts(samples: List<Sample>) =
    listOf("arrived", "pending", "scrap").associateWith { state -> samples.count { it.state == state } }

private fun avgProgress(tasks: List<Task>): Int? =
    if (tasks.isEmpty()) null else Math.round(tasks.map { it.progress }.average()).toInt()

/** part * 100 / whole, rounded to one decimal; null when whole is 0. */
private fun percent(part: Number, whole: Number): Double? =
    if (whole.toDouble() == 0.0) null else Math.round(part.toDouble() * 1000 / whole.toDouble()) / 10.0

// ---- the data file (only the fields the stand-in reads); all defaults, so Gson can construct ----

private class Data(
    val users: List<User> = emptyList(), val departments: List<Department> = emptyList(),
    val people: List<Person> = emptyList(), val projects: List<Project> = emptyList(),
    val samples: List<Sample> = emptyList(), val tasks: List<Task> = emptyList(),
    val audits: List<JsonObject> = emptyList(), val costs: List<Cost> = emptyList(),
    val releases: List<Release> = emptyList(),
) {
    fun person(id: Int?) = people.firstOrNull { it.id == id }
    fun project(id: Int?) = projects.firstOrNull { it.id == id }
    fun sample(id: Int?) = samples.firstOrNull { it.id == id }
}

private class User(
    val id: Int = 0, val username: String = "", val phone: String? = null,
    val name: String = "", val roles: List<String> = emptyList(), val password: String = "",
)

private class Department(val id: Int = 0, val name: String = "")

private class Person(val id: Int = 0, val name: String = "", val departmentId: Int? = null, val grade: String? = null)

private class Project(
    val id: Int = 0, val name: String = "", val code: String? = null, val status: String = "",
    val owner: String? = null, val stage: String? = null, val parentId: Int? = null, val budget: Double? = null,
)

private class Sample(val id: Int = 0, val code: String = "", val projectId: Int? = null, val state: String = "")

private class Task(
    val id: Int = 0, val title: String = "", val status: String = "", val progress: Int = 0,
    val dueAt: String? = null, val doneAt: String? = null,
    val assigneeId: Int? = null, val sampleId: Int? = null, val projectId: Int? = null,
) {
    val isOpen get() = status != "DONE"

    fun overdue(today: LocalDate) = isOpen && dueAt != null && LocalDate.parse(dueAt).isBefore(today)
}

private class Cost(val projectId: Int? = null, val amount: Double = 0.0)

private class Release(
    val versionCode: Int = 0, val versionName: String = "", val note: String? = null, val file: String = "",
)
