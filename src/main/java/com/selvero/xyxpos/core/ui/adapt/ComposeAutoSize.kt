package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compose 端使用的设计稿尺寸换算快照。
 *
 * 该对象保存窗口宽度与设计稿基准宽度的比值，供 [sdp] 与 [ssp] 读取，
 * 避免每次取值都重新计算比例。
 *
 * @property screenWidthDp 当前 Compose 可用窗口宽度，单位 dp。
 * @property designWidthDp 设计稿基准宽度，单位 dp。
 * @property scaleFactor 窗口宽度与设计稿宽度比值，即 `screenWidthDp / designWidthDp`。
 * @property fontScaleFactor 字号补偿系数。
 */
data class ComposeAutoSize(
    val screenWidthDp: Float,
    val designWidthDp: Float,
    val scaleFactor: Float,
    val fontScaleFactor: Float,
) {
    /**
     * 将设计稿 dp 换算为当前窗口的运行时 dp。
     */
    fun dp(value: Float): Dp = (value * scaleFactor).dp

    /**
     * 将设计稿 dp 换算为当前窗口的运行时 dp，并只在最终尺寸上应用下限。
     */
    fun dpAtLeast(value: Float, minimumRuntimeDp: Float): Dp =
        (value * scaleFactor).coerceAtLeast(minimumRuntimeDp).dp

    /**
     * 将设计稿 sp 换算为当前窗口的运行时 sp，并乘以字号补偿系数。
     */
    fun sp(value: Float): TextUnit = (value * scaleFactor * fontScaleFactor).sp

    /**
     * 将设计稿 sp 换算为当前窗口的运行时 sp，先应用下限，再乘以字号补偿系数。
     */
    fun spAtLeast(value: Float, minimumRuntimeSp: Float): TextUnit =
        (value * scaleFactor).coerceAtLeast(minimumRuntimeSp).times(fontScaleFactor).sp
}
