package com.drataro.tv.ui

/** KPI 卡尺寸档位 —— 数值/标签/副标题字号与纵向内边距。 */
internal data class KpiSize(
    val value: Float, val label: Float, val sub: Float, val padV: Float,
)
