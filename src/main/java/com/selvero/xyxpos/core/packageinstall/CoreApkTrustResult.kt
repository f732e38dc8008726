/*
 * Reports an APK trust decision with its package, version and reason.
 */
package com.selvero.xyxpos.core.packageinstall

data class CoreApkTrustResult(
    val trusted: Boolean,
    val packageName: String = "",
    val versionCode: Long = 0L,
    val reason: String = ""
)
