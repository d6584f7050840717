package com.drataro.tv.data

/** 人員資料。 */
data class TvPerson(
    val id: Int = 0,
    val name: String = "",
    val state: String = "IDLE",
    val openCount: Int = 0,
    val taskTitle: String? = null,
    val taskStatus: String? = null,
    val progress: Int = 0,
    val project: String? = null,
    val sample: String? = null,
    val overdue: Boolean = false,
    val grade: String? = null,
)
