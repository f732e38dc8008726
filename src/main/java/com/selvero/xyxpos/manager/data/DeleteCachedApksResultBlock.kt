package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.manager.bean.AppManagerApkCleanupResult
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

internal fun AppManagerDownloadCoordinator.deleteCachedApksResultBlock(
    protectedApps: List<AppManagerAppUiState>,
    protectSelfUpdate: Boolean,
): AppManagerApkCleanupResult {
    // Keep the target APKs of protected apps and any APK already handed to the backend installer.
    val protectedPaths = protectedApps
        .map { downloadTask.targetApkPath(it) }
        .toSet() +
        AppManagerBackendInstallStore(appContext).records().map { it.path }
    val result = apkCleanup.delete(
        protectedPaths,
        protectSelfUpdate,
        taskStore.loadTasks(),
    )
    // Drop the stored task for every app whose cached APK the cleanup removed, so the store
    // matches what is left on disk.
    result.removedAppIds.forEach(taskStore::removeTask)
    return result
}
