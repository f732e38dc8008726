/*
 * Reports an APK cleanup's deleted file count and bytes, failures, and the ids of removed apps.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerApkCleanupResult(
    val deletedCount: Int,
    val deletedBytes: Long,
    val failedCount: Int,
    val removedAppIds: Set<Long>
)
