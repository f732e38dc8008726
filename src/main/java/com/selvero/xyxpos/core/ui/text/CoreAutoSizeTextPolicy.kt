/*
 * Derives a lower font-size bound for shrinking text by scaling the role maximum down with a
 * factor that falls as the text's estimated width grows, then capping it by any preferred minimum.
 */
package com.selvero.xyxpos.core.ui.text

import kotlin.math.min

internal const val CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP = 8f

/**
 * 为可自适应文本解析真实最小字号。
 * Resolve the real minimum size for bounded adaptive text.
 */
internal fun resolveCoreAutoSizeMinimumSp(
    text: String,
    maximumSp: Float,
    preferredMinimumSp: Float? = null,
): Float {
    // 角色上限也不低于绝对最小字号。
    // Clamp the role maximum to the absolute minimum as well.
    val normalizedMaximum = maximumSp.coerceAtLeast(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP)
    // Ranges share endpoints, so a boundary value takes the first match; for example "OK" scores
    // 1.1 units, giving 0.75 and, with maximum 24, an estimate of 18.
    val widthRatio = when (val units = estimateCoreTextWidthUnits(text)) {
        in 0f..4f -> 0.75f
        in 4f..8f -> 0.625f
        in 8f..12f -> 0.55f
        in 12f..18f -> 0.45f
        in 18f..24f -> 0.375f
        else -> 0.3f
    }
    val estimatedMinimum = normalizedMaximum * widthRatio
    // A null or non-finite preference falls back to the maximum, so the estimate decides.
    val configuredMinimum = preferredMinimumSp
        ?.takeIf(Float::isFinite)
        ?.coerceIn(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP, normalizedMaximum)
        ?: normalizedMaximum
    // The smaller bound wins, kept between 8 and the maximum.
    return min(
        estimatedMinimum.coerceAtLeast(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP),
        configuredMinimum,
    ).coerceIn(CORE_AUTO_SIZE_ABSOLUTE_MINIMUM_SP, normalizedMaximum)
}

/**
 * 在真正缩字号前估算文本的视觉宽度。
 * Estimate visual text width before shrinking starts.
 */
internal fun estimateCoreTextWidthUnits(text: String): Float {
    var units = 0f
    var index = 0
    while (index < text.length) {
        // Reads whole code points so a surrogate pair counts once, and the index advances past
        // both chars.
        val codePoint = Character.codePointAt(text, index)
        units += when {
            Character.isWhitespace(codePoint) -> 0.25f
            isFullWidthCodePoint(codePoint) -> 1.0f
            Character.isDigit(codePoint) -> 0.62f
            Character.isLetter(codePoint) -> if (codePoint <= ASCII_MAX_CODE_POINT) 0.55f else 0.8f
            else -> 0.65f
        }
        index += Character.charCount(codePoint)
    }
    return units
}

private const val ASCII_MAX_CODE_POINT = 127

private fun isFullWidthCodePoint(codePoint: Int): Boolean =
    codePoint in 0x2E80..0x9FFF ||
        codePoint in 0xAC00..0xD7AF ||
        codePoint in 0xF900..0xFAFF ||
        codePoint in 0xFE10..0xFE6F ||
        codePoint in 0xFF01..0xFF60 ||
        codePoint in 0xFFE0..0xFFE6
