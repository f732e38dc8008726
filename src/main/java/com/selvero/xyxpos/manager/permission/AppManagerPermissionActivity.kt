/*
 * Gates entry to AppManagerActivity behind the permission to install packages. On creation and on
 * return from the system settings screen it re-reads the permission; once it is granted, it opens
 * the manager and finishes itself. Until then, the Compose screen shows permissionItems, which is
 * refreshed on every resume.
 */
package com.selvero.xyxpos.manager.permission

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.manager.AppManagerActivity
import com.selvero.xyxpos.manager.R

class AppManagerPermissionActivity : BaseActivity() {
    override val designWidthDp: Float = 1808f

    /**
     * Registered as a field initializer, since a launcher must be registered before the activity
     * starts. The result code is ignored and the permission is checked again directly.
     */
    private val installPermissionSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshPermissionState()
            openAppManagerIfAuthorized()
        }

    /**
     * Compose state, so each reassignment recomposes ScreenContent.
     */
    private var permissionItems by mutableStateOf(emptyList<AppManagerPermissionUiState>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshPermissionState()
        openAppManagerIfAuthorized()
    }

    override fun onResume() {
        super.onResume()
        // This only refreshes the list and does not navigate.
        refreshPermissionState()
    }

    @Composable
    override fun ScreenContent() {
        AppManagerPermissionScreen(
            items = permissionItems,
            granted = permissionItems.singleOrNull()?.granted == true,
            onAction = ::openInstallPermissionSettings
        )
    }

    private fun openInstallPermissionSettings() {
        // If the permission is already granted, this opens the manager instead of the settings.
        if (openAppManagerIfAuthorized()) {
            return
        }
        try {
            installPermissionSettings.launch(CorePermissionManager.installPackageSettingsIntent(this))
        } catch (e: Exception) {
            CoreLogger.e("AppManagerPermission", "打开系统安装权限页失败", e)
            CoreProminentNoticeManager.showError(getString(R.string.manager_unable_to_open_installation_permission_settings))
        }
    }

    private fun refreshPermissionState() {
        permissionItems = AppManagerPermissionHelper.buildPermissionItems(this)
    }

    private fun openAppManagerIfAuthorized(): Boolean {
        if (!CorePermissionManager.canInstallPackages(this)) {
            return false
        }
        // This skips a second launch when finish() is already pending, but it still returns true
        // so callers stop.
        if (!isFinishing) {
            startActivity(Intent(this, AppManagerActivity::class.java))
            finish()
        }
        return true
    }
}
