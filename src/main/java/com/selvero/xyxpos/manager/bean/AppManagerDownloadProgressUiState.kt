/*
 * Holds one app's download progress: byte counts, percent, status and message, defaulting to idle
 * and zeros.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerDownloadProgressUiState(
    val appId: Long,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val progressPercent: Int = 0,
    val status: AppManagerDownloadStatus = AppManagerDownloadStatus.IDLE,
    val message: String = ""
)
