/*
 * Finds cached APK files and their .temp breakpoint files in the app's download directories.
 * Unless self-update is protected, it also finds every .apk under the app-update directories of
 * both the cache and files dirs. summary() and delete() share the same candidates() listing, so
 * the count and size shown beforehand cover the files delete() then works on, as long as the
 * directories do not change in between. delete() also matches removed paths against download task
 * records by target path and returns the app ids whose progress should be dropped.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.manager.bean.AppManagerApkCleanupResult
import com.selvero.xyxpos.manager.bean.AppManagerApkCleanupUiState
import java.io.File

/**
 * 缓存 APK 清理：应用下载目录中的 APK 及其断点文件，以及自升级缓存目录中的 APK。
 *
 * protectedPaths 中的 APK（含其 .temp 断点）不计入也不删除；protectSelfUpdate 时自升级缓存整体保留。
 */
internal class AppManagerApkCleanup(
    context: Context,
) {
    private val appContext = context.applicationContext

    fun summary(
        protectedPaths: Set<String>,
        protectSelfUpdate: Boolean,
    ): AppManagerApkCleanupUiState {
        // Sizes are read at call time; File.length() gives 0 for a file that has disappeared, so
        // such a file only adds 0 bytes to the total.
        val files = candidates(protectedPaths, protectSelfUpdate)
        return AppManagerApkCleanupUiState(
            fileCount = files.size,
            totalBytes = files.sumOf { it.length() },
        )
    }

    fun delete(
        protectedPaths: Set<String>,
        protectSelfUpdate: Boolean,
        tasks: List<AppManagerDownloadTaskRecord> = AppManagerDownloadTaskStore(appContext).loadTasks(),
    ): AppManagerApkCleanupResult {
        var deletedCount = 0
        var deletedBytes = 0L
        var failedCount = 0
        val removedApkPaths = mutableSetOf<String>()
        candidates(protectedPaths, protectSelfUpdate).forEach { file ->
            val length = file.length()
            if (file.delete()) {
                deletedCount++
                deletedBytes += length
                // Stripping .temp makes a breakpoint file and its finished APK yield the same
                // path, so /x/apk/a.apk.temp and /x/apk/a.apk both record /x/apk/a.apk for
                // matching against targetFilePath.
                removedApkPaths += file.absolutePath.removeSuffix(TEMP_SUFFIX)
            } else {
                failedCount++
                CoreLogger.w(TAG, "缓存 APK 删除失败 path=${file.absolutePath}")
            }
        }
        // Download tasks are matched by their target path, so a task whose APK or breakpoint was
        // removed is reported back to drop its progress.
        val removedAppIds = tasks
            .filter { it.targetFilePath in removedApkPaths }
            .mapTo(mutableSetOf()) { it.appId }
        CoreLogger.i(
            TAG,
            "缓存 APK 清理完成 deleted=$deletedCount bytes=$deletedBytes failed=$failedCount apps=${removedAppIds.size}",
        )
        return AppManagerApkCleanupResult(
            deletedCount = deletedCount,
            deletedBytes = deletedBytes,
            failedCount = failedCount,
            removedAppIds = removedAppIds,
        )
    }

    private fun candidates(protectedPaths: Set<String>, protectSelfUpdate: Boolean): List<File> {
        // listFiles() returns null for a missing or unreadable directory, and orEmpty() turns that
        // into no files. A protected path also shields its .temp file, because the suffix is
        // stripped before the membership check.
        val downloads = downloadDirs()
            .flatMap { dir -> dir.listFiles().orEmpty().toList() }
            .filter { file ->
                file.isFile &&
                    (file.name.endsWith(APK_SUFFIX) || file.name.endsWith(APK_SUFFIX + TEMP_SUFFIX)) &&
                    file.absolutePath.removeSuffix(TEMP_SUFFIX) !in protectedPaths
            }
        // With protectSelfUpdate set, the app-update trees are not walked at all, so they add
        // neither files nor bytes.
        if (protectSelfUpdate) return downloads
        // The self-update cache keeps one directory per version under app-update.
        val selfUpdates = listOf(appContext.cacheDir, appContext.filesDir)
            .map { File(it, SELF_UPDATE_DIR_NAME) }
            .flatMap { dir -> dir.walkTopDown().filter { it.isFile && it.name.endsWith(APK_SUFFIX) }.toList() }
        return downloads + selfUpdates
    }

    /** Same places as AppManagerApkDownloadTask's download directory, external first. */
    private fun downloadDirs(): List<File> =
        listOfNotNull(
            appContext.getExternalFilesDir(DOWNLOAD_DIR_NAME),
            File(appContext.filesDir, DOWNLOAD_DIR_NAME),
        ).distinctBy { it.absolutePath }

    private companion object {
        const val TAG = "AppManagerApkCleanup"
        const val DOWNLOAD_DIR_NAME = "apk"
        const val SELF_UPDATE_DIR_NAME = "app-update"
        const val APK_SUFFIX = ".apk"
        const val TEMP_SUFFIX = ".temp"
    }
}
