/*
 * APK cleanup UI state of file count, byte total and a cleaning flag, defaulting to zero and
 * false.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerApkCleanupUiState(
    val fileCount: Int = 0,
    val totalBytes: Long = 0,
    val cleaning: Boolean = false
)
