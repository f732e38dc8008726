package com.selvero.xyxpos.core.ui.text

/**
 * 按控件角色给出设计稿上的字号上限。
 * Defines each role's max size in design units.
 */
enum class CoreAutoSizeTextRole(
    val maximumDesignSp: Float,
) {
    TITLE(32f),
    SECONDARY_TITLE(24f),
    BODY(20f),
    SUPPORTING(16f),
    /**
     * Shares SECONDARY_TITLE's 24; CoreActionButtonText reads it for its default size.
     */
    ACTION(24f),
}
