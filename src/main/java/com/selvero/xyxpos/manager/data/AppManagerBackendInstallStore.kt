/*
 * Persists pending silent installs in a private SharedPreferences file, as one JSON string per app
 * keyed by the app id's decimal string. save() writes an entry before the install is submitted.
 * records() reads every entry back into PendingBackendInstall values that carry their key, and
 * remove(key) deletes the entry with that same key.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

/**
 * 已提交后端静默安装、尚未确认的安装请求。
 *
 * 每个应用一条，以 appId 字符串为键，保存包名、版本号和提交的 APK 路径。
 */
internal class AppManagerBackendInstallStore(
    context: Context,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE,
    )

    fun records(): List<PendingBackendInstall> {
        // A record that fails to parse is skipped, so one bad entry does not hide the others.
        return preferences.all.mapNotNull { (key, value) ->
            val raw = value as? String ?: return@mapNotNull null
            runCatching {
                // Missing fields do not fail the parse: absent strings become empty, and
                // getLongValue yields 0 for a missing version code.
                val json = JSON.parseObject(raw)
                PendingBackendInstall(
                    key = key,
                    packageName = json.getString(KEY_PACKAGE_NAME).orEmpty(),
                    versionCode = json.getLongValue(KEY_VERSION_CODE),
                    path = json.getString(KEY_PATH).orEmpty(),
                )
            }.onFailure { throwable ->
                CoreLogger.w(TAG, "后台安装记录解析失败 key=$key message=${throwable.message.orEmpty()}")
            }.getOrNull()
        }
    }

    /** 提交安装前写入；commit 同步落盘，进程被杀后仍能识别已提交的文件。 */
    fun save(app: AppManagerAppUiState, path: String) {
        // A null id throws IllegalArgumentException, so an app without an id is never stored.
        val appId = requireNotNull(app.id)
        val json = JSONObject().apply {
            put(KEY_PACKAGE_NAME, app.packageName)
            put(KEY_VERSION_CODE, app.versionCode)
            put(KEY_PATH, path)
        }
        // Saving the same app again overwrites its previous record, because the key is the app id.
        preferences.edit().putString(appId.toString(), json.toJSONString()).commit()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).commit()
    }

    private companion object {
        const val TAG = "AppManagerAutoInstall"
        const val PREF_NAME = "app_manager_backend_installs"
        const val KEY_PACKAGE_NAME = "packageName"
        const val KEY_VERSION_CODE = "versionCode"
        const val KEY_PATH = "path"
    }
}
