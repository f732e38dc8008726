/*
 * Captures an app's id, package name and version code as a pending install that can be written to
 * and read back from a Bundle. Every instance is built through create, which returns null for a
 * non-positive id, a blank package name or a negative version code.
 */
package com.selvero.xyxpos.manager.bean

import android.os.Bundle

data class AppManagerInstallRequest private constructor(
    val appId: Long,
    val packageName: String,
    val versionCode: Long
) {
    /**
     * The keys match those restore reads, so saving a valid request and then restoring it gives
     * back equal values.
     */
    fun save(): Bundle = Bundle().apply {
        putLong(KEY_APP_ID, appId)
        putString(KEY_PACKAGE_NAME, packageName)
        putLong(KEY_VERSION_CODE, versionCode)
    }

    companion object {
        private const val KEY_APP_ID = "appId"
        private const val KEY_PACKAGE_NAME = "packageName"
        private const val KEY_VERSION_CODE = "versionCode"

        fun fromApp(app: AppManagerAppUiState): AppManagerInstallRequest? {
            return create(
                appId = app.id,
                packageName = app.packageName,
                versionCode = app.versionCode
            )
        }

        /**
         * A missing id reads as 0 and a missing version code as -1, so create turns an incomplete
         * Bundle into null.
         */
        fun restore(state: Bundle?): AppManagerInstallRequest? {
            if (state == null) return null
            return create(
                appId = state.getLong(KEY_APP_ID),
                packageName = state.getString(KEY_PACKAGE_NAME),
                versionCode = state.getLong(KEY_VERSION_CODE, -1L)
            )
        }

        private fun create(appId: Long?, packageName: String?, versionCode: Long): AppManagerInstallRequest? {
            if (appId == null || appId <= 0L) return null
            if (packageName.isNullOrBlank() || versionCode < 0L) return null
            return AppManagerInstallRequest(
                appId = appId,
                packageName = packageName,
                versionCode = versionCode
            )
        }
    }
}
