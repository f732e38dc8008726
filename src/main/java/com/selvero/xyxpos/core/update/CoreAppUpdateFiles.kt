/*
 * Maintains the app-update folders. It deletes per-version directories that are no longer needed
 * and builds the artifact path used when the host keeps installed APKs.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File

/**
 * 清理旧版或安装前遗留的 APK。消息中的字段只包含本地缓存路径与版本。
 */
internal fun clearInstalledAppUpdateCache(
    context: Context,
    installedVersion: String,
    keepInstalledApk: Boolean = false,
) {
    val root = File(if (keepInstalledApk) context.filesDir else context.cacheDir, "app-update")
    try {
        val rootPath = root.canonicalFile
        // Only real children whose canonical parent is the root and whose names look like dotted
        // numbers are considered. Each one is deleted unless isNewAppVersion(installedVersion,
        // name) is true or, in keep mode, the name equals installedVersion.
        root.listFiles()
            ?.filter { child ->
                child.isDirectory && child.canonicalFile.parentFile == rootPath
            }
            ?.filter { child -> child.name.matches(Regex("[0-9]+(\\.[0-9]+)*")) }
            ?.forEach { child ->
                if (!isNewAppVersion(installedVersion, child.name) &&
                    (!keepInstalledApk || child.name != installedVersion)
                ) {
                    // A failed delete throws into the catch below, which logs it and skips any
                    // remaining directories.
                    check(child.deleteRecursively()) {
                        "APP_UPDATE_CACHE_DELETE_FAILED path=$child"
                    }
                    CoreLogger.i("CoreAppUpdate", "清理已安装更新缓存 path=$child installed=$installedVersion")
                }
            }
    } catch (error: Exception) {
        CoreLogger.e(
            "CoreAppUpdate",
            "清理更新缓存失败 root=$root installed=$installedVersion",
            error,
        )
    }
}

/** 宿主持久保留版本更新 APK 时使用的唯一安装路径。 */
internal fun appUpdateArtifactFile(
    context: Context,
    info: CoreAppUpdateInfo,
    sha256: String = info.sha256,
): File {
    // With an empty SHA-256 the random downloadToken is used instead, giving a name like
    // "<uuid>-app.apk".
    val fingerprint = sha256.lowercase().ifEmpty { info.downloadToken }
    return File(
        context.filesDir,
        "app-update/${info.versionName}/$fingerprint-${info.apkName}",
    )
}
