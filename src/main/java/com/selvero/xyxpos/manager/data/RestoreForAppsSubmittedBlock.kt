/*
 * Discards a restored task record, deleting its download only when its target file was not
 * submitted.
 */
package com.selvero.xyxpos.manager.data

internal fun AppManagerDownloadCoordinator.restoreForAppsSubmittedBlock(
    submittedPaths: Set<String>,
    targetFilePath: String,
    record: AppManagerDownloadTaskRecord,
) {
    if (!submittedPaths.contains(targetFilePath)) downloadTask.clearDownload(record.apkUrl, targetFilePath)
    taskStore.removeTask(record.appId)
}
