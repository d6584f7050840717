package com.drataro.tv.data

/** 按部门分组的员工忙闲 */
data class TvDepartment(
    val id: Int = 0, val name: String = "",
    val busy: Int = 0, val waiting: Int = 0, val idle: Int = 0,
    val people: List<TvPerson>? = null,
)
