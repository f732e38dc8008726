/*
 * Chooses where a new update APK is downloaded. The base folder is filesDir when keepInstalledApk
 * is set and cacheDir otherwise, with a per-version app-update directory that is created if it
 * does not exist.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import com.selvero.xyxpos.update.base.FileCreator
import com.selvero.xyxpos.update.model.Update
import java.io.File

/**
 * 在应用私有目录中为新版 APK 创建下载文件路径。
 */
internal class CoreAppUpdateFileCreator(
    private val context: Context,
    private val keepInstalledApk: Boolean = false,
) : FileCreator() {

    override fun create(update: Update): File {
        val info = update as CoreAppUpdateInfo
        val directory = File(
            if (keepInstalledApk) context.filesDir else context.cacheDir,
            "app-update/${info.versionName}",
        )
        check(directory.isDirectory || directory.mkdirs()) {
            "APP_UPDATE_CACHE_CREATE_FAILED path=$directory"
        }
        // In keep mode the name carries the SHA-256 or a download token, so differing builds of
        // one version stay separate.
        return if (keepInstalledApk) {
            appUpdateArtifactFile(context, info)
        } else {
            File(directory, info.apkName)
        }
    }

    override fun createForDaemon(update: Update): File {
        return create(update)
    }
}
