/*
 * Nullable department list, null when the response omits it.
 */
package com.drataro.tv.data

data class StaffBoard(val departments: List<TvDepartment>? = null)
