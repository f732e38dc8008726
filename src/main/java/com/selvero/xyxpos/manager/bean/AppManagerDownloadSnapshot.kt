/*
 * Collects per-app download progress, keyed by app id, plus the ids of installing and running
 * apps.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerDownloadSnapshot(
    val installingAppIds: Set<Long> = emptySet(),
    val progressMap: Map<Long, AppManagerDownloadProgressUiState> = emptyMap(),
    val runningAppIds: Set<Long> = emptySet()
)
