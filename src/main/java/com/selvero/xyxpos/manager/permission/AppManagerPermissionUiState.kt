/*
 * Holds one permission entry's display state: its key, grant flag and type, plus optional string
 * resource ids alongside the plain title and description strings.
 */
package com.selvero.xyxpos.manager.permission

import androidx.annotation.StringRes

data class AppManagerPermissionUiState(
    val key: String,
    val title: String,
    val description: String,
    val granted: Boolean,
    val type: AppManagerPermissionType,
    @StringRes val titleResId: Int? = null,
    @StringRes val descriptionResId: Int? = null
)
