/*
 * Returns false for a missing or zero-byte file; the file's contents are not inspected.
 */
package com.selvero.xyxpos.manager

import java.io.File

/**
 * APK 文件存在且非空时视为有效。
 */
internal suspend fun validApkFile(apkFile: File): Boolean {
    return apkFile.exists() && apkFile.length() > 0
}
