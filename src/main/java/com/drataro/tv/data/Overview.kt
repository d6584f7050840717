/*
 * Headline counts for projects, samples, tasks, audits and cost; every field defaults to zero,
 * with rates and cost held as Doubles.
 */
package com.drataro.tv.data

data class Overview(
    val projects: Int = 0, val activeProjects: Int = 0, val closingProjects: Int = 0, val closedProjects: Int = 0,
    val samples: Int = 0, val arrived: Int = 0, val pending: Int = 0, val scrap: Int = 0, val scrapRate: Double = 0.0,
    val tasks: Int = 0, val taskDone: Int = 0, val taskDoing: Int = 0, val taskAvg: Int = 0, val taskRate: Double = 0.0,
    val audits: Int = 0, val costTotal: Double = 0.0
)
