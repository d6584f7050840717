/*
 * Immutable holder for a release's version code, name, note and size.
 */
package com.drataro.tv.ui

data class TvRelease(val versionCode: Int, val versionName: String, val note: String, val size: Long)
