package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Sample state: updater installed, package neither downloaded nor installed, a check in progress,
 * and download progress at 38, all with no-op callbacks.
 */
@ComposePreview
@Composable
private fun AppManagerSelfUpdateDialogPreview() {
    OrderSystemTheme {
        AppManagerSelfUpdateDialog(
            installedVersion = "1.0.0",
            latestVersion = "1.1.0",
            coreVersionName = "core-1.0.1",
            isUpdaterInstalled = true,
            isUpdatePackageDownloaded = false,
            isUpdatePackageInstalled = false,
            isUpdatePackageChecking = true,
            updatePackageDownloadProgress = 38,
            onRefresh = {},
            onLaunchUpdater = {},
            onStartUpdatePackageDownload = {},
            onInstallDownloadedPackage = {},
            onStartUpdatePackageInstall = {}
        )
    }
}
