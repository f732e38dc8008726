/*
 * Builds the permission items that AppManagerPermissionCard renders. For now the list holds one
 * install-packages entry. Its granted value is read from CorePermissionManager when the list is
 * built, so the list must be built again to show a later change.
 */
package com.selvero.xyxpos.manager.permission

import android.content.Context

import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.corebase.R

object AppManagerPermissionHelper {
    /**
     * This is the value of Android's Settings action for the unknown-app-sources screen, and it
     * serves as the item key.
     */
    const val INSTALL_PACKAGES_KEY = "android.settings.MANAGE_UNKNOWN_APP_SOURCES"

    fun buildPermissionItems(context: Context): List<AppManagerPermissionUiState> {
        return listOf(
            AppManagerPermissionUiState(
                key = INSTALL_PACKAGES_KEY,
                title = "",
                description = "",
                granted = CorePermissionManager.canInstallPackages(context),
                type = AppManagerPermissionType.INSTALL_PACKAGES,
                titleResId = R.string.core_base_install_app_permissions,
                descriptionResId = com.selvero.xyxpos.manager.R.string.manager_used_to_open_the_system_installer_and_install_the_latest
            )
        )
    }
}
