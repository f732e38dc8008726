/*
 * Holds one app's catalog details, its installed state on the device and flags for which actions
 * apply, as immutable data. Derived properties turn these into an install state, a unique key and
 * display text with fallbacks.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerAppUiState(
    val id: Long?,
    val typeId: Long,
    val distributionProduct: String,
    val distributionScope: String,
    val name: String,
    val size: String,
    val introduction: String,
    val platform: String,
    val logo: String,
    val apk: String,
    val packageName: String,
    val appVersion: String,
    val versionCode: Long,
    val developer: String,
    val remark: String,
    val revision: Long,
    val resources: List<AppManagerResourceUiState>,
    val typeDesc: String,
    val statusDesc: String,
    val primaryCategoryId: Long = 0L,
    val primaryCategoryName: String = "",
    val secondaryCategoryId: Long = 0L,
    val secondaryCategoryName: String = "",
    val installedVersionCode: Long? = null,
    val installedVersionName: String = "",
    val installedDateText: String = "",
    val localIconUri: String = "",
    val canOpen: Boolean = true,
    val canUninstall: Boolean = true,
    val canCheckUpdate: Boolean = false,
    val auto: Boolean = false
) {
    /**
     * A null installedVersionCode means not installed. A newer catalog versionCode means an update
     * is available: catalog 12 over installed 10 gives UPDATE_AVAILABLE. An equal or higher
     * installed code gives INSTALLED.
     */
    val installState: AppManagerInstallState
        get() = when (installedVersionCode) {
            null -> AppManagerInstallState.NOT_INSTALLED
            else -> if (versionCode > installedVersionCode) {
                AppManagerInstallState.UPDATE_AVAILABLE
            } else {
                AppManagerInstallState.INSTALLED
            }
        }

    /**
     * The prefixes keep a catalog id and a package name from ever producing the same key. Any
     * entry with an id is keyed by that id, even when its package matches another entry.
     */
    val identityKey: String
        get() = id?.let { "catalog:$it" } ?: "package:$packageName"

    val displayIntroduction: String
        get() = introduction

    /**
     * secondaryCategoryName defaults to an empty string, so without it the type description is
     * shown.
     */
    val displayCategory: String
        get() = secondaryCategoryName.ifBlank { typeDesc }

    val displayName: String
        get() = name

    /**
     * ifBlank also skips names that are only whitespace, falling through to "--" when both are
     * blank.
     */
    val displayVersion: String
        get() = appVersion.ifBlank { installedVersionName.ifBlank { "--" } }
}
