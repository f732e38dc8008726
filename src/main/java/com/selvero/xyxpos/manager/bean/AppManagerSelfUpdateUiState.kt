/*
 * Self-update dialog state: release details, phase, progress and failure text.
 */
package com.selvero.xyxpos.manager.bean

/** 顶层自升级弹窗状态。 */
data class AppManagerSelfUpdateUiState(
    val version: String,
    val notes: String,
    val forced: Boolean = false,
    val phase: AppManagerSelfUpdatePhase = AppManagerSelfUpdatePhase.AVAILABLE,
    val percent: Int? = null,
    val sizeText: String = "",
    val failureText: String = ""
) {
    /**
     * Closable only in FAILED, or in AVAILABLE when not forced; any other phase keeps it open.
     */
    val canDismiss: Boolean
        get() = phase == AppManagerSelfUpdatePhase.FAILED ||
            (phase == AppManagerSelfUpdatePhase.AVAILABLE && !forced)
}
