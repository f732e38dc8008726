/*
 * Builds one app's displayed progress from its saved progress and whether its target APK appears
 * in the backend install records.
 */
package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus

internal fun AppManagerDownloadCoordinator.restoredProgressBlock(
    appId: Long,
    app: AppManagerAppUiState,
): AppManagerDownloadProgressUiState? {
    CoreLogger.i("AppManagerDownload", "下载目标 appId=$appId target=${downloadTask.targetApkPath(app)}")
    val submittedPaths = AppManagerBackendInstallStore(appContext).records().map { it.path }.toSet()
    val submitted = downloadTask.targetApkPath(app) in submittedPaths
    // Null when progressMap has no entry for this app.
    val savedProgress = progressMap[appId]
    val snapshot = downloadTask.snapshotProgress(app, savedProgress, submitted)
    // A file already handed to the installer but not fully downloaded is reported as an issue.
    return if (submitted && snapshot?.status != AppManagerDownloadStatus.COMPLETED) {
        // A null snapshot also counts as not completed, so it yields the issue too.
        submittedFileIssue(appId)
    } else {
        // Otherwise the snapshot, possibly null, is returned unchanged.
        snapshot
    }
}
