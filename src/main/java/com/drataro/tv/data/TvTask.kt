package com.drataro.tv.data

/** 任務資料。 */
data class TvTask(
    val id: Int = 0,
    val title: String = "",
    val status: String = "TODO",
    val progress: Int = 0,
    val dueAt: String? = null,
    val doneAt: String? = null,
    val overdue: Boolean = false,
    val assignee: String? = null,
    val sample: String? = null,
    val project: String? = null,
    val projectId: Int? = null,
)
