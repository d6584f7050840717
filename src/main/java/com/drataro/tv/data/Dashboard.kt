/*
 * Dashboard snapshot; every section is nullable, so check it before reading.
 */
package com.drataro.tv.data

data class Dashboard(
    val updatedAt: String? = null,
    val overview: Overview? = null,
    val projects: List<TvProject>? = null,
    val tasks: Tasks? = null,
    val people: StaffBoard? = null,
)
