/*
 * Paints the full-screen background behind the caller's content: a dark vertical gradient, three
 * tinted radial glows and a vignette that darkens the edges. The content is placed over it,
 * aligned top-start. Every centre and radius is a fraction of the box size, so the layout scales
 * with the screen.
 */
package com.drataro.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 全局背景 —— 深色基底 + 多重径向光晕。 */
@Composable
fun TvBackdrop(content: @Composable BoxScope.() -> Unit) {
    // drawBehind paints these rects in order beneath the content on each draw. Later layers blend
    // over earlier ones, so the vignette must stay last to darken the glows too.
    Box(
        Modifier.fillMaxSize().drawBehind {
            // Radii scale with width only. On a 1920x1080 box the top-left glow has a radius of
            // 0.62*1920 = 1190.4 px, centred at (153.6, -54), just above the top edge.
            val w = size.width; val h = size.height
            // 基底：深色竖向渐变
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF0A1426), Color(0xFF0B1220), Color(0xFF070C15)),
                )
            )
            // 主光晕：左上角
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(tvAccent.copy(alpha = 0.34f), Color.Transparent),
                    center = Offset(w * 0.08f, -h * 0.05f), radius = w * 0.62f,
                )
            )
            // 次光晕：右侧中部
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF2A6BE0).copy(alpha = 0.20f), Color.Transparent),
                    center = Offset(w * 0.96f, h * 0.18f), radius = w * 0.52f,
                )
            )
            // 青绿光晕：底部偏左（点缀）
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(tvGreen.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(w * 0.18f, h * 1.02f), radius = w * 0.48f,
                )
            )
            // 暗角：边缘轻压，聚焦中心
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Color.Transparent, Color(0x66000000)),
                    center = Offset(w / 2f, h / 2f), radius = w * 0.78f,
                )
            )
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
