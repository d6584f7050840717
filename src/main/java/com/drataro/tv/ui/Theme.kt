/*
 * Defines the colors the TV screens paint with directly. PmsTvTheme builds a Material 3 dark
 * scheme from the same values, so Material components and the hand-colored texts agree.
 */
package com.drataro.tv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 大屏配色：深色底（见 TvBackdrop）上的浅色文字，强调蓝、绿、琥珀、红区分状态。
val tvAccent = Color(0xFF3D8BFF)
val tvGreen = Color(0xFF2ED3A0)
val tvAmber = Color(0xFFFFB547)
val tvRed = Color(0xFFFF5C6C)
val tvText = Color(0xFFEAF1FF)
val tvSub = Color(0xFF9DAECB)
/**
 * Panel paints every card and list row in Board with tvGlass, and tvTrack backs the unselected
 * page tabs.
 */
val tvGlass = Color(0x1FFFFFFF)
val tvTrack = Color(0xFF27354F)
val tvCard = Color(0xFF13203A)

/** 全应用的 Material 3 深色主题。 */
@Composable
fun PmsTvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = tvAccent, onPrimary = Color.White,
            background = Color(0xFF0B1220), onBackground = tvText,
            surface = tvCard, onSurface = tvText, onSurfaceVariant = tvSub,
            error = tvRed,
        ),
        content = content,
    )
}
