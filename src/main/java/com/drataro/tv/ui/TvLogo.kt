/*
 * Draws a brand mark: a square rounded tile with a vertical blue gradient, overlaid with white
 * polygons parsed once from a string of normalized points. TvLogoMark scales every point by the
 * tile's side, and BrandLogo centers it in a Box, optionally over a radial glow canvas.
 */
package com.drataro.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ----------------------------------------------------------------------------
// logo 矢量路径数据：坐标归一化到 0..1，每个 loop 是 x,y 交替的点列
// (首点 moveTo，其余 lineTo，末尾 close)，以 EvenOdd 填充挖出镂空。
// ----------------------------------------------------------------------------

private const val CORNER = 0.156f

// 占位图形：一个实心三角（一个 loop），正式 logo 数据到位前使用。
private const val LOGO_DATA = "0.34,0.26,0.76,0.5,0.34,0.74"

/** 逗号分隔的浮点串，空格分隔多个 loop。解析成纯 float 数组,绘制时只操作数组元素，不碰字符串。 */
private val LOGO_LOOPS: List<FloatArray> by lazy { LOGO_DATA.split(' ').map { p -> p.trim().split(',').map { v -> v.toFloat() }.toFloatArray() } }

/**
 * logo 主体：竖向三段蓝色渐变的圆角方块上，用白色按 EvenOdd 规则填充 logo 路径。
 */
@Composable
fun TvLogoMark(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // 用短边作方块边长，在画布内居中放置。
        val s = this.size.minDimension
        // With a 400×300 canvas, s is 300, so ox is 50 and oy is 0, which centers the square
        // horizontally.
        val ox = (this.size.width - s) / 2f
        val oy = (this.size.height - s) / 2f

        // 底色圆角矩形：自上而下的三段蓝色渐变。
        val baseGradient = Brush.verticalGradient(
            0f to Color(0xFF37568A),
            0.55f to Color(0xFF334B71),
            1f to Color(0xFF2F3E58),
            startY = oy, endY = oy + s,
        )
        drawRoundRect(baseGradient, topLeft = Offset(ox, oy), size = Size(s, s), cornerRadius = CornerRadius(s * CORNER, s * CORNER))

        // EvenOdd leaves any area covered by an even number of loops unfilled, so nested loops cut
        // holes.
        val p = Path().apply { fillType = PathFillType.EvenOdd }
        for (loop in LOGO_LOOPS) {
            // Values are read as x,y pairs, so an odd trailing value is skipped; an empty loop
            // adds no points, but close is still called.
            for (i in 0 until loop.size - 1 step 2) {
                val x = ox + loop[i] * s; val y = oy + loop[i + 1] * s
                // The first pair of each loop starts a new subpath, so separate loops are not
                // joined by a line.
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            p.close()
        }
        drawPath(p, Color.White)
    }
}

/**
 * 完整品牌 logo：circle 为 true 时可视范围放大到 size·1.5，并在 logo 下方叠一层
 * tvAccent 径向光晕；为 false 时只显示 logo 本体。
 */
@Composable
fun BrandLogo(size: Dp = 150.dp, circle: Boolean = true, modifier: Modifier = Modifier) {
    // With the default 150.dp and circle on, the box is 225.dp and the glow is 213.dp, both
    // centered on the 150.dp mark.
    Box(modifier = if (circle) modifier.size(size * 1.5f) else modifier.size(size), contentAlignment = Alignment.Center) {
        // 最底一层：tvAccent 径向光晕。
        if (circle) {
            Canvas(Modifier.size(size * 1.42f)) {
                drawCircle(
                    Brush.radialGradient(listOf(tvAccent.copy(0.50f), tvAccent.copy(0.15f), Color.Transparent),
                        center = this.center,
                        radius = this.size.minDimension / 2f),
                )
            }
        }
        // Declared after the glow, so it paints on top of it.
        TvLogoMark(size = size)
    }
}
