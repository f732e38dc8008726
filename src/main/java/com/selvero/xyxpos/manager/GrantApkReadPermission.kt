/*
 * Puts the APK URI in the intent's clip data, then grants the intent's target package read access
 * to that URI.
 */
package com.selvero.xyxpos.manager

import android.content.ClipData
import android.content.Intent
import android.net.Uri

/**
 * 给 Intent 绑定的安装器组件授予 APK 的读取权限。
 */
internal suspend fun AppManagerActivity.grantApkReadPermission(intent: Intent, apkUri: Uri) {
    intent.clipData = ClipData.newUri(contentResolver, "app_manager_apk", apkUri)
    // With no component, error() throws IllegalStateException before any grant, though the clip
    // data is already set.
    val installerPackageName = intent.component?.packageName
        ?: error("可信安装器 Intent 未绑定组件")
    grantUriPermission(installerPackageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
