/*
 * Persists download task metadata in a private SharedPreferences file, one JSON string per task
 * keyed by the app id as decimal text. saveTask writes or overwrites an entry built from the app
 * and its current progress, removeTask drops it by the same key, and loadTasks parses every entry
 * back into AppManagerDownloadTaskRecord through toTaskRecord. Entries that cannot be read are
 * skipped instead of failing the whole load.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import android.content.SharedPreferences

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus

/**
 * 应用管理本地下载任务存储。
 *
 * 只保存轻量元数据，不保存 APK 文件内容。
 */
class AppManagerDownloadTaskStore(
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * The preferences file is opened on first use rather than in the constructor; SYNCHRONIZED
     * makes concurrent first callers share one instance.
     */
    private val preferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        appContext.getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE,
        )
    }

    fun saveTask(
        app: AppManagerAppUiState,
        progress: AppManagerDownloadProgressUiState,
        targetFilePath: String,
    ) {
        // Throws IllegalArgumentException when the app has no id, which is the case for every
        // entry built by AppManagerInstalledAppsReader.
        val appId = requireNotNull(app.id)
        val json = JSONObject().apply {
            put(KEY_APP_ID, appId)
            put(KEY_APK_URL, app.apk)
            put(KEY_PACKAGE_NAME, app.packageName)
            put(KEY_VERSION_CODE, app.versionCode)
            put(KEY_TARGET_FILE_PATH, targetFilePath)
            put(KEY_DOWNLOADED_BYTES, progress.downloadedBytes)
            put(KEY_TOTAL_BYTES, progress.totalBytes)
            put(KEY_PROGRESS_PERCENT, progress.progressPercent)
            // The status is stored by enum name so toTaskRecord can restore it with valueOf; a
            // renamed constant makes older records fall back to PAUSED.
            put(KEY_STATUS, progress.status.name)
            put(KEY_MESSAGE, progress.message)
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following loadTasks already sees this entry.
        preferences.edit()
            .putString(appId.toString(), json.toJSONString())
            .apply()
    }

    fun removeTask(appId: Long) {
        preferences.edit()
            .remove(appId.toString())
            .apply()
    }

    /**
     * Non-string values are skipped silently, and records with a non-positive id drop out as null
     * without a log. Only parse exceptions are logged, with the text length but not its content.
     * The final log compares records with rawCount, so the gap shows how many entries were
     * dropped.
     */
    fun loadTasks(): List<AppManagerDownloadTaskRecord> {
        val allValues = preferences.all
        return allValues.values.mapNotNull { value ->
            val raw = value as? String ?: return@mapNotNull null
            val parseResult = runCatching { toTaskRecord(JSON.parseObject(raw)) }
            parseResult.exceptionOrNull()?.let { throwable ->
                CoreLogger.w(
                    TAG,
                    "下载任务记录解析失败 message=${throwable.message.orEmpty()} chars=${raw.length}",
                )
            }
            parseResult.getOrNull()
        }.also { records ->
            CoreLogger.i(TAG, "读取本地下载任务 records=${records.size} rawCount=${allValues.size}")
        }
    }

    private fun toTaskRecord(json: JSONObject): AppManagerDownloadTaskRecord? {
        val appId = json.getLongValue(KEY_APP_ID)
        // A missing id reads as 0 through getLongValue, so entries without an id are rejected
        // here.
        if (appId <= 0L) return null
        return AppManagerDownloadTaskRecord(
            appId = appId,
            apkUrl = json.getString(KEY_APK_URL).orEmpty(),
            packageName = json.getString(KEY_PACKAGE_NAME).orEmpty(),
            versionCode = json.getLongValue(KEY_VERSION_CODE),
            targetFilePath = json.getString(KEY_TARGET_FILE_PATH).orEmpty(),
            downloadedBytes = json.getLongValue(KEY_DOWNLOADED_BYTES),
            totalBytes = json.getLongValue(KEY_TOTAL_BYTES),
            progressPercent = json.getIntValue(KEY_PROGRESS_PERCENT),
            status = runCatching {
                // valueOf throws for an empty or unknown name, so such records load as PAUSED.
                AppManagerDownloadStatus.valueOf(json.getString(KEY_STATUS).orEmpty())
            }.getOrDefault(AppManagerDownloadStatus.PAUSED),
            message = json.getString(KEY_MESSAGE).orEmpty(),
        )
    }

    companion object {
        private const val TAG = "AppManagerDownload"
        private const val PREF_NAME = "app_manager_download_tasks"
        private const val KEY_APP_ID = "appId"
        private const val KEY_APK_URL = "apkUrl"
        private const val KEY_PACKAGE_NAME = "packageName"
        private const val KEY_VERSION_CODE = "versionCode"
        private const val KEY_TARGET_FILE_PATH = "targetFilePath"
        private const val KEY_DOWNLOADED_BYTES = "downloadedBytes"
        private const val KEY_TOTAL_BYTES = "totalBytes"
        private const val KEY_PROGRESS_PERCENT = "progressPercent"
        private const val KEY_STATUS = "status"
        private const val KEY_MESSAGE = "message"
    }
}
