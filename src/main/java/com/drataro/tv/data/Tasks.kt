/*
 * Open and done task lists, each nullable with default null.
 */
package com.drataro.tv.data

data class Tasks(val open: List<TvTask>? = null, val done: List<TvTask>? = null)
