/*
 * Decides whether a fetched update is newer than the installed build. It first runs the source's
 * requireCurrent check, and when the update is not newer it clears the installed-update cache.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import android.os.Build
import com.selvero.xyxpos.update.base.UpdateChecker
import com.selvero.xyxpos.update.model.Update

class CoreAppVersionChecker(
    private val context: Context,
    private val keepInstalledApk: Boolean = false,
    private val source: CoreAppUpdateSource? = null
) : UpdateChecker() {
    override fun check(update: Update): Boolean {
        source?.requireCurrent?.invoke()
        val current = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older devices read the deprecated int code.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) current.longVersionCode
        else @Suppress("DEPRECATION") current.versionCode.toLong()
        // versionName "2.3" with code 41 gives "2.3.41", so the remote versionName is compared
        // with the code as its last part.
        val installed = "${current.versionName}.$code"
        // A blank URL counts as not newer without parsing. A non-numeric versionName on either
        // side makes the comparison throw.
        val newer = !update.updateUrl.isNullOrBlank() && isNewAppVersion(installed, update.versionName)
        if (!newer) clearInstalledAppUpdateCache(context, installed, keepInstalledApk)
        return newer
    }
}
