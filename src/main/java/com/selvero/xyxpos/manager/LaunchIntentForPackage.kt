/*
 * Returns the PackageManager launch intent for a package name, which is null when none is
 * available.
 */
package com.selvero.xyxpos.manager

import android.content.Intent

/**
 * 在协程中查询指定包名的启动 Intent，未找到时返回 null。
 */
internal suspend fun AppManagerActivity.launchIntentForPackage(packageNameValue: String): Intent? {
    return packageManager.getLaunchIntentForPackage(packageNameValue)
}
