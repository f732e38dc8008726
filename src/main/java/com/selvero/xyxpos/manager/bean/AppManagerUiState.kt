package com.selvero.xyxpos.manager.bean

/** 应用管理页面整体状态。 */
data class AppManagerUiState(
    val loading: Boolean = false,
    val errorMessage: String = "",
    val categories: List<AppManagerCategoryUiState> = emptyList(),
    val secondaryCategoriesByPrimaryTitle: Map<String, List<AppManagerCategoryUiState>> = emptyMap(),
    val apps: List<AppManagerAppUiState> = emptyList(),
    /** 设备已安装应用列表。 */
    val installedApps: List<AppManagerAppUiState> = emptyList(),
    val installedAppsLoading: Boolean = false,
    val installedAppsError: String = "",
    val selectedTab: AppManagerTab = AppManagerTab.LIBRARY,
    val selectedCategory: String = "",
    val searchKeyword: String = "",
    val autoUpdateEnabled: Boolean = true,
    val installingAppIds: Set<Long> = emptySet(),
    val downloadProgress: Map<Long, AppManagerDownloadProgressUiState> = emptyMap(),
    val detailApp: AppManagerAppUiState? = null,
    val apkCleanup: AppManagerApkCleanupUiState = AppManagerApkCleanupUiState()
)
