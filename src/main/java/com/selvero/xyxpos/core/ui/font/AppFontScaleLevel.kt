/*
 * Defines three font scale levels, each pairing the string saved in preferences with a scale
 * factor.
 */
package com.selvero.xyxpos.core.ui.font

enum class AppFontScaleLevel(
    val storageValue: String,
    val scaleFactor: Float,
) {
    DEFAULT(storageValue = "default", scaleFactor = 1.00f),
    LARGE(storageValue = "large", scaleFactor = 1.12f),
    EXTRA_LARGE(storageValue = "extra_large", scaleFactor = 1.24f);

    companion object {
        fun fromStorageValue(storageValue: String?): AppFontScaleLevel {
            // A null, unknown or outdated stored string falls back to DEFAULT, whose factor is
            // 1.00.
            return entries.firstOrNull { it.storageValue == storageValue } ?: DEFAULT
        }
    }
}
