package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import kotlinx.coroutines.Job

/**
 * Progress callback for one download job. Stale jobs are filtered by reference identity, not
 * equality.
 */
internal fun AppManagerDownloadCoordinator.startDownloadFileBlock(
    appId: Long,
    currentJob: Job,
    app: AppManagerAppUiState,
    progress: AppManagerDownloadProgressUiState,
) {
    // Ignore progress from a job that has since been replaced or cancelled.
    if (jobs[appId] !== currentJob) return
    updateProgress(
        app,
        progress,
    )
}
