/*
 * Clears the download for each listed app, then drops the stored task for each given app ID.
 */
package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

internal fun AppManagerDownloadCoordinator.clearTasksLockedBlock(
    cleanupApps: List<AppManagerAppUiState>,
    appIds: Set<Long>,
) {
    cleanupApps.forEach { downloadTask.clearDownload(it) }
    appIds.forEach(taskStore::removeTask)
}
