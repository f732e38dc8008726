/*
 * Holds one stored download task and turns it back into a progress UI state, reporting statuses
 * that were still in flight when stored as PAUSED.
 */
package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus

/**
 * 本地下载任务持久化记录。
 */
data class AppManagerDownloadTaskRecord(
    val appId: Long,
    val apkUrl: String,
    val packageName: String,
    val versionCode: Long,
    val targetFilePath: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val progressPercent: Int,
    val status: AppManagerDownloadStatus,
    val message: String,
) {
    /**
     * pausedMessage is used only when the resolved status is PAUSED and the stored message is
     * blank. For example, a record stored as DOWNLOADING with message "" comes back PAUSED with
     * pausedMessage, while a FAILED record keeps its own message even when blank.
     */
    fun toProgress(pausedMessage: String): AppManagerDownloadProgressUiState {
        // The when is an expression without else, so adding a status constant fails compilation
        // until it is mapped here.
        val resolvedStatus = when (status) {
            AppManagerDownloadStatus.DOWNLOADING,
            AppManagerDownloadStatus.VERIFYING_APK,
            AppManagerDownloadStatus.IDLE -> AppManagerDownloadStatus.PAUSED

            AppManagerDownloadStatus.PAUSED,
            AppManagerDownloadStatus.COMPLETED,
            AppManagerDownloadStatus.APK_VALIDATION_FAILED,
            AppManagerDownloadStatus.INSTALL_UNCONFIRMED,
            AppManagerDownloadStatus.FAILED -> status
        }
        return AppManagerDownloadProgressUiState(
            appId = appId,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            progressPercent = progressPercent,
            status = resolvedStatus,
            message = if (resolvedStatus == AppManagerDownloadStatus.PAUSED) {
                message.ifBlank { pausedMessage }
            } else {
                message
            },
        )
    }
}
