/*
 * Rebuilds one app's download progress from its recorded state and reports whether its target APK
 * was already submitted.
 */
package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState

internal fun AppManagerDownloadCoordinator.restoreForAppsProgressBlock(
    submittedPaths: Set<String>,
    app: AppManagerAppUiState,
    recordedProgress: AppManagerDownloadProgressUiState?,
): Pair<AppManagerDownloadProgressUiState?, Boolean> {
    val submitted = submittedPaths.contains(downloadTask.targetApkPath(app))
    // Returns the possibly null snapshot paired with the same submitted flag that was passed into
    // it.
    return downloadTask.snapshotProgress(
        app,
        recordedProgress,
        submitted,
    ) to submitted
}
