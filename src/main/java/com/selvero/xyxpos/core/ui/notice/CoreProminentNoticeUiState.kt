/*
 * An immutable snapshot of the current notice, timed on the elapsed-realtime clock.
 */
package com.selvero.xyxpos.core.ui.notice

data class CoreProminentNoticeUiState(
    val id: Long,
    val message: String,
    val type: CoreProminentNoticeType,
    val durationMillis: Long,
    val shownAtElapsedRealtime: Long
)
