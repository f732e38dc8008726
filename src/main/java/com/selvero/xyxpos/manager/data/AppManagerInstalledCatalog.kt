/*
 * Merges device install state with catalog entries, matching them by packageName. refreshCatalog
 * keeps catalog order and listing data but takes install fields from fresh entries, while
 * enrichInstalled starts from installed items and borrows listing data from the catalog. updates
 * and automaticInstalls first reduce the catalog to one highest-versionCode entry per package via
 * latestByPackage, then filter.
 */
package com.selvero.xyxpos.manager.data

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerInstallState

internal object AppManagerInstalledCatalog {
    fun refreshCatalog(
        catalog: List<AppManagerAppUiState>,
        refreshed: List<AppManagerAppUiState>
    ): List<AppManagerAppUiState> {
        // associateBy keeps the last item per package, so among duplicates in refreshed the later
        // one wins; unmatched catalog items stay unchanged.
        val refreshedByPackage = refreshed.associateBy { item -> item.packageName }
        return catalog.map { item ->
            refreshedByPackage[item.packageName]?.let { latest ->
                item.copy(
                    installedVersionCode = latest.installedVersionCode,
                    installedVersionName = latest.installedVersionName,
                    installedDateText = latest.installedDateText,
                    localIconUri = latest.localIconUri,
                    canOpen = latest.canOpen,
                    canUninstall = latest.canUninstall,
                    canCheckUpdate = latest.canCheckUpdate
                )
            } ?: item
        }
    }

    fun enrichInstalled(
        installed: List<AppManagerAppUiState>,
        catalog: List<AppManagerAppUiState>
    ): List<AppManagerAppUiState> {
        val catalogByPackage = latestByPackage(catalog)
        return installed.map { item ->
            val template = catalogByPackage[item.packageName] ?: return@map item
            // The catalog entry supplies version, apk and install state; only name and device
            // fields come from the installed item. Installed items without a catalog match, blank
            // package names included, pass through unchanged.
            template.copy(
                name = item.name,
                installedVersionCode = item.installedVersionCode,
                installedVersionName = item.installedVersionName,
                installedDateText = item.installedDateText,
                localIconUri = item.localIconUri,
                canOpen = item.canOpen,
                canUninstall = item.canUninstall,
                canCheckUpdate = item.canCheckUpdate
            )
        }
    }

    fun updates(catalog: List<AppManagerAppUiState>): List<AppManagerAppUiState> {
        return latestByPackage(
            catalog = catalog
        ).values.filter { item ->
            item.installState == AppManagerInstallState.UPDATE_AVAILABLE
        }
    }

    fun automaticInstalls(catalog: List<AppManagerAppUiState>): List<AppManagerAppUiState> {
        return latestByPackage(
            catalog = catalog
        ).values.filter { item ->
            item.auto &&
                item.id != null &&
                item.apk.isNotBlank() &&
                item.versionCode > 0L &&
                item.installState != AppManagerInstallState.INSTALLED
        }
    }

    /**
     * Groups are never empty, so maxBy cannot throw; ties keep the first item. Example: A v3
     * uninstalled and A v5 INSTALLED reduce to v5, so automaticInstalls skips A.
     */
    private fun latestByPackage(catalog: List<AppManagerAppUiState>): Map<String, AppManagerAppUiState> {
        return catalog
            .filter { item -> item.packageName.isNotBlank() }
            .groupBy { item -> item.packageName }
            .mapValues { entry ->
                entry.value.maxBy { item -> item.versionCode }
            }
    }
}
