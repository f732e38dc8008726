package com.selvero.xyxpos.core.ui.card

/**
 * Card background depth levels, each with the string written to preferences; a null or unknown
 * stored value resolves to DEFAULT.
 */
enum class AppCardBackgroundLevel(val storageValue: String) {
    DEFAULT("default"),
    DEEP("deep"),
    DEEPEST("deepest");

    companion object {
        fun fromStorageValue(storageValue: String?): AppCardBackgroundLevel {
            return entries.firstOrNull { it.storageValue == storageValue } ?: DEFAULT
        }
    }
}
