/*
 * Describes the space a Compose layout may use and derives layout choices from it: orientation,
 * whether to stack the top bar, proportional or capped heights, and a shrink factor. Each member
 * checks for a zero or negative size and treats it as not yet measured, giving a neutral result.
 * This matters because LocalComposeWindowMetrics supplies 0.dp for both sides until a provider
 * sets real values.
 */
package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 可用窗口尺寸描述。
 *
 * 未指定 portraitHost 时，宽高同时参与横竖屏判断。
 */
data class ComposeWindowMetrics(
    val availableWidth: Dp,
    val availableHeight: Dp,
    val portraitHost: Boolean? = null
) {
    /**
     * A set portraitHost always wins; otherwise a square or unmeasured window counts as landscape.
     */
    val isPortrait: Boolean
        get() = portraitHost
            ?: (availableWidth > 0.dp && availableHeight > availableWidth)

    fun shouldStackTopBar(minimumInlineWidth: Dp): Boolean =
        availableWidth > 0.dp && availableWidth < minimumInlineWidth

    /** 根据当前窗口高度计算比例区域高度，窗口尚未测量时回退到设计值。 */
    fun proportionalHeight(fraction: Float, fallback: Dp): Dp =
        if (availableHeight <= 0.dp) fallback else availableHeight * fraction.coerceIn(0f, 1f)

    /**
     * 在保留目标尺寸上限的同时，为顶部/底部区域预留空间。
     */
    fun fitHeight(preferred: Dp, verticalMargin: Dp): Dp {
        if (availableHeight <= 0.dp) return preferred
        val margin = verticalMargin.coerceAtLeast(0.dp)
        val available = (availableHeight - margin).coerceAtLeast(1.dp)
        return preferred.coerceAtMost(available)
    }

    /**
     * 当窗口高度不足时，返回一个整体缩放系数。
     *
     * 这里使用目标纵宽比作为阈值，结果限制在 [minimumScale, 1] 之间；
     * 窗口尚未测量时返回 1。
     */
    fun shortHeightScale(
        designHeightToWidthRatio: Float,
        minimumScale: Float
    ): Float {
        if (availableWidth <= 0.dp || availableHeight <= 0.dp) return 1f
        val targetHeight = availableWidth.value * designHeightToWidthRatio
        if (targetHeight <= 0f) return 1f
        // Example: width 400 with ratio 1.5 gives a target of 600, so height 450 yields 0.75, kept
        // no lower than minimumScale.
        return (availableHeight.value / targetHeight).coerceIn(
            minimumValue = minimumScale.coerceIn(0f, 1f),
            maximumValue = 1f
        )
    }
}

val LocalComposeWindowMetrics = staticCompositionLocalOf {
    ComposeWindowMetrics(
        availableWidth = 0.dp,
        availableHeight = 0.dp,
        portraitHost = null
    )
}
