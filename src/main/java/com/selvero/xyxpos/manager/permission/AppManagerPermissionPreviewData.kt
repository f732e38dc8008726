/*
 * Holds fixed sample states for previews. One is a granted install-packages entry keyed by the
 * system's unknown-app-sources settings action. The other is a pending copy that differs only in
 * `granted`.
 */
package com.selvero.xyxpos.manager.permission

import android.provider.Settings
import com.selvero.xyxpos.corebase.R

object AppManagerPermissionPreviewData {

    val grantedItem = AppManagerPermissionUiState(
        key = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        title = "",
        description = "",
        granted = true,
        type = AppManagerPermissionType.INSTALL_PACKAGES,
        titleResId = R.string.core_base_install_app_permissions,
        descriptionResId = com.selvero.xyxpos.manager.R.string.manager_used_to_open_the_system_installer_and_install_the_latest
    )

    /**
     * `copy` keeps the key, type and resource ids, so the two samples render identically apart
     * from the grant state.
     */
    val pendingItem = grantedItem.copy(granted = false)
}
