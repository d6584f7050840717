package com.drataro.tv.data

/** 專案資料。 */
data class TvProject(
    val id: Int = 0,
    val name: String = "",
    val code: String? = null,
    val status: String = "ACTIVE",
    val owner: String? = null,
    val stage: String? = null,
    val subProjects: Int = 0,
    val total: Int = 0,
    val arrived: Int = 0,
    val pending: Int = 0,
    val scrap: Int = 0,
    val taskTotal: Int = 0,
    val taskDone: Int = 0,
    val avgProgress: Int? = null,
    val budget: Double? = null,
    val totalCost: Double = 0.0,
    val budgetRate: Double? = null,
)
