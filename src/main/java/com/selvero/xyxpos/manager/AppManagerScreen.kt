/*
 * Draws the app manager: a browse screen with library, installing, installed and updates tabs, and
 * a full-screen detail view that takes its place while an app is selected. The composables hold no
 * state of their own. They read everything from the passed AppManagerUiState and report every user
 * action through callbacks. Data flows from visibleAppsForCurrentTab (tab filter plus search) to
 * visibleGroupsForCurrentTab (grouping by secondary category) to AppManagerAppList, which lays the
 * groups out as rows of one or two cards. Orientation picks portrait tabs or a side bar. Most tab,
 * category, refresh and click callbacks first clear focus and hide the keyboard.
 */
package com.selvero.xyxpos.manager

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.manager.bean.AppManagerAppGroupUiState
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerCategoryUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerInstallState
import com.selvero.xyxpos.manager.bean.AppManagerTab
import com.selvero.xyxpos.manager.bean.AppManagerUiState
import com.selvero.xyxpos.manager.component.AppManagerAdaptiveLayout
import com.selvero.xyxpos.manager.component.AppManagerAppCard
import com.selvero.xyxpos.manager.component.AppManagerContentHeader
import com.selvero.xyxpos.manager.component.AppManagerContentLayout
import com.selvero.xyxpos.manager.component.AppManagerLibraryHeader
import com.selvero.xyxpos.manager.component.appManagerAccent
import com.selvero.xyxpos.manager.component.appManagerBackground
import com.selvero.xyxpos.manager.component.appManagerSecondaryText
import com.selvero.xyxpos.manager.component.AppManagerDownloadHeader
import com.selvero.xyxpos.manager.component.AppManagerEmptyState
import com.selvero.xyxpos.manager.component.AppManagerHomeHeader
import com.selvero.xyxpos.manager.component.AppManagerInlineEmptyState
import com.selvero.xyxpos.manager.component.AppManagerPortraitTabs
import com.selvero.xyxpos.manager.component.AppManagerSideBar
import com.selvero.xyxpos.manager.component.AppManagerCategoryTabs
import com.selvero.xyxpos.manager.data.AppManagerInstalledCatalog

/**
 * Stateless entry point. openingPackageName marks the app whose card or detail view shows a
 * loading state; every other card compares its package name against it.
 */
@Composable
fun AppManagerScreen(
    uiState: AppManagerUiState,
    appVersion: String,
    onSearchChange: (String) -> Unit,
    onTabSelected: (AppManagerTab) -> Unit,
    onCategorySelected: (String) -> Unit,
    onRefreshCatalog: () -> Unit,
    onAutoUpdateChange: (Boolean) -> Unit,
    onAppClick: (AppManagerAppUiState) -> Unit,
    onAppActionClick: (AppManagerAppUiState) -> Unit,
    onUninstallClick: (AppManagerAppUiState) -> Unit,
    onBackFromDetail: () -> Unit,
    onNetworkConfigClick: () -> Unit = {},
    onExitClick: () -> Unit = {},
    onApkCleanup: () -> Unit = {},
    openingPackageName: String? = null,
) {
    AppManagerAdaptiveLayout {
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        // Remembered against the focus manager and keyboard controller so that the gesture handler
        // and all wrapped callbacks share one instance. When no keyboard controller is available,
        // only focus is cleared.
        val clearFocus: () -> Unit = remember(focusManager, keyboardController) {
            {
                focusManager.clearFocus()
                keyboardController?.hide()
            }
        }
        // Saved across configuration changes, but keyed on tab, category and keyword. Changing any
        // of them discards the old scroll position and starts a fresh list at the top, so a
        // filtered list never opens scrolled past its end.
        val contentListState = rememberSaveable(
            uiState.selectedTab,
            uiState.selectedCategory,
            uiState.searchKeyword,
            saver = LazyListState.Saver,
        ) {
            LazyListState()
        }
        
        // Enabled only while a detail app is shown, so system back closes the detail view. With no
        // detail app, back goes to whatever other handler the host has.
        BackHandler(enabled = uiState.detailApp != null) {
            onBackFromDetail()
        }
        
        val selectedDetailApp = uiState.detailApp
        // The early return means nothing below (header, tabs, list) is composed while the detail
        // view is open. Its download state is looked up by app id in the same progress map the
        // cards use.
        if (selectedDetailApp != null) {
            AppManagerDetailScreen(
                app = selectedDetailApp,
                downloadState = uiState.downloadProgress[selectedDetailApp.id],
                onBackClick = onBackFromDetail,
                onActionClick = onAppActionClick,
                isLoading = selectedDetailApp.packageName == openingPackageName,
            )
            return@AppManagerAdaptiveLayout
        }
        
        val apps = uiState.apps
        val installedApps = uiState.installedApps
        val installingAppIds = uiState.installingAppIds
        // Recomputed only when one of these keys changes. They cover every field that
        // visibleAppsForCurrentTab reads, so changes to loading or error flags do not refilter the
        // list.
        val visibleApps = remember(
            apps,
            installedApps,
            installingAppIds,
            uiState.selectedTab,
            uiState.selectedCategory,
            uiState.searchKeyword,
        ) {
            visibleAppsForCurrentTab(uiState)
        }
        val installedCount = uiState.installedApps.size
        // Counts updates over the whole catalog, ignoring category and search, so the badge shows
        // the total and not the filtered number.
        val updatesCount = remember(uiState.apps) {
            AppManagerInstalledCatalog.updates(uiState.apps).size
        }
        val configuration = LocalConfiguration.current
        val screenWidthDp = configuration.screenWidthDp
        // Only the side bar width depends on this. The same 1500 dp threshold also decides the
        // two-column library grid in AppManagerContent.
        val isWideScreen = screenWidthDp >= WIDE_SCREEN_WIDTH_DP
        // Orientation, not width, decides the layout: portrait uses tabs above the content, and
        // landscape uses a side bar beside it.
        val isPortraitBrowseLayout = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val sideBarWidth = if (isWideScreen) 460.sdp() else 390.sdp()
        
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appManagerBackground)
                // Clears focus and hides the keyboard on every touch.
                .pointerInput(focusManager, keyboardController) {
                    // requireUnconsumed = false is needed because child cards and buttons see the
                    // down first and may consume it. The down is not consumed here, so children
                    // still receive their clicks.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        clearFocus()
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Built once and called in whichever branch runs below, taking its weight modifier
            // from the enclosing Column or Row. Category, refresh and app clicks are wrapped with
            // clearFocus, while action and uninstall clicks pass through unchanged. imePadding
            // keeps the list clear of the keyboard.
            val content: @Composable (Modifier) -> Unit = { contentModifier ->
                val onCategorySelectedFromContent: (String) -> Unit = { category ->
                    clearFocus()
                    onCategorySelected(category)
                }
                val onRefreshCatalogFromContent: () -> Unit = {
                    clearFocus()
                    onRefreshCatalog()
                }
                val onAppClickFromContent: (AppManagerAppUiState) -> Unit = { app ->
                    clearFocus()
                    onAppClick(app)
                }
                
                AppManagerContent(
                    uiState = uiState,
                    visibleApps = visibleApps,
                    listState = contentListState,
                    onCategorySelected = onCategorySelectedFromContent,
                    onRefreshCatalog = onRefreshCatalogFromContent,
                    onAppClick = onAppClickFromContent,
                    onAppActionClick = onAppActionClick,
                    onUninstallClick = onUninstallClick,
                    onApkCleanup = onApkCleanup,
                    openingPackageName = openingPackageName,
                    modifier = contentModifier.imePadding(),
                )
            }
            
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // onSearchChange is passed straight through, without clearFocus, because typing in
                // the search field needs focus.
                AppManagerHomeHeader(
                    searchKeyword = uiState.searchKeyword,
                    onSearchChange = onSearchChange,
                    onNetworkConfigClick = {
                        clearFocus()
                        onNetworkConfigClick()
                    },
                    onExitClick = {
                        clearFocus()
                        onExitClick()
                    },
                )
                
                if (isPortraitBrowseLayout) {
                    // The counts map has no LIBRARY entry, so only the installed, installing and
                    // updates tabs get a number.
                    AppManagerPortraitTabs(
                        selectedTab = uiState.selectedTab,
                        counts = mapOf(
                            AppManagerTab.INSTALLED to installedCount,
                            AppManagerTab.INSTALLING to uiState.installingAppIds.size,
                            AppManagerTab.UPDATES to updatesCount,
                        ),
                        searchKeyword = uiState.searchKeyword,
                        onSearchChange = onSearchChange,
                        autoUpdateEnabled = uiState.autoUpdateEnabled,
                        onAutoUpdateChange = onAutoUpdateChange,
                        onTabSelected = { tab ->
                            clearFocus()
                            onTabSelected(tab)
                        },
                    )
                    
                    // weight(1f) gives the content all height left after the header and tabs.
                    content(Modifier.weight(1f))
                } else {
                    // The row fills the height under the header, and the side bar's fixed width
                    // leaves the rest to the content.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        AppManagerSideBar(
                            selectedTab = uiState.selectedTab,
                            installedCount = installedCount,
                            installingCount = uiState.installingAppIds.size,
                            updatesCount = updatesCount,
                            appVersion = appVersion,
                            autoUpdateEnabled = uiState.autoUpdateEnabled,
                            onAutoUpdateChange = onAutoUpdateChange,
                            onTabSelected = { tab ->
                                clearFocus()
                                onTabSelected(tab)
                            },
                            modifier = Modifier.width(sideBarWidth),
                        )
                        
                        content(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A screen width in dp, compared against Configuration.screenWidthDp.
 */
private const val WIDE_SCREEN_WIDTH_DP = 1500

/**
 * Chooses between a spinner, an error, an empty state and the app list, using the tab's own
 * loading flag, error and source list.
 */
@Composable
private fun AppManagerContent(
    uiState: AppManagerUiState,
    visibleApps: List<AppManagerAppUiState>,
    listState: LazyListState,
    onCategorySelected: (String) -> Unit,
    onRefreshCatalog: () -> Unit,
    onAppClick: (AppManagerAppUiState) -> Unit,
    onAppActionClick: (AppManagerAppUiState) -> Unit,
    onUninstallClick: (AppManagerAppUiState) -> Unit,
    onApkCleanup: () -> Unit,
    openingPackageName: String?,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // Two columns appear only on the library tab at 1500 dp or wider. For example, 1600 dp on the
    // library tab gives 2, and 1600 dp on the installed tab gives 1.
    val columnCount = when {
        screenWidthDp >= WIDE_SCREEN_WIDTH_DP && uiState.selectedTab == AppManagerTab.LIBRARY -> 2
        else -> 1
    }
    val contentHorizontalPadding = if (isPortrait) 28.sdp() else 42.sdp()
    val contentTopPadding = if (isPortrait) 16.sdp() else 52.sdp()
    val contentBottomPadding = if (isPortrait) 20.sdp() else 46.sdp()
    val sectionSpacing = if (isPortrait) 12.sdp() else 28.sdp()
    val headerBottomSpacing = if (isPortrait) 14.sdp() else 30.sdp()
    
    val emptyTexts = emptyStateText(uiState)
    val uncategorizedText = stringResource(R.string.manager_uncategorized)
    // uncategorizedText is a key so that a locale change regroups apps under the newly translated
    // fallback title.
    val appGroups = remember(
        visibleApps,
        uiState.selectedTab,
        uiState.selectedCategory,
        uiState.searchKeyword,
        uiState.secondaryCategoriesByPrimaryTitle,
        uncategorizedText,
    ) {
        visibleGroupsForCurrentTab(uiState, visibleApps, uncategorizedText)
    }
    val showSecondaryEmptyGroups = remember(
        visibleApps,
        uiState.selectedTab,
        uiState.selectedCategory,
        uiState.searchKeyword,
        uiState.secondaryCategoriesByPrimaryTitle,
    ) {
        shouldShowSecondaryEmptyGroups(uiState, visibleApps)
    }
    // Category tabs appear only on the library tab and only when the catalog supplies categories.
    val isShowingLibraryGroups = uiState.selectedTab == AppManagerTab.LIBRARY &&
        uiState.categories.isNotEmpty()
    val isInstalledTab = uiState.selectedTab == AppManagerTab.INSTALLED
    // The installed tab has its own loading flag, error and source list. The other three tabs
    // share the catalog's.
    val isTabLoading = if (isInstalledTab) {
        uiState.installedAppsLoading
    } else {
        uiState.loading
    }
    val tabError = if (isInstalledTab) {
        uiState.installedAppsError
    } else {
        uiState.errorMessage
    }
    val sourceApps = if (isInstalledTab) uiState.installedApps else uiState.apps
    // Mirrors the order of the content `when` below: loading, then error, then empty. Loading and
    // error take over only when the source list is empty, so a refresh with 5 apps already loaded
    // keeps showing the list.
    val shouldShowEmptyState = when {
        isTabLoading && sourceApps.isEmpty() -> true
        tabError.isNotBlank() && sourceApps.isEmpty() -> true
        else -> visibleApps.isEmpty() && !showSecondaryEmptyGroups
    }
    // Passed as centerContent. It is true for every loading, error or empty state except the
    // installing tab in portrait.
    val shouldHideContentHeaderForEmptyState = shouldShowEmptyState &&
        !(uiState.selectedTab == AppManagerTab.INSTALLING && LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)
    
    AppManagerContentLayout(
        centerContent = shouldHideContentHeaderForEmptyState,
        modifier = modifier
            .fillMaxSize()
            .padding(
                start = contentHorizontalPadding,
                top = contentTopPadding,
                end = contentHorizontalPadding,
                bottom = contentBottomPadding,
            ),
        header = {
            val contentTitle = stringResource(uiState.selectedTab.titleResId)
            val displayCount =
                if (isTabLoading && sourceApps.isEmpty()) null else visibleApps.size
            val headerModifier = Modifier.padding(bottom = headerBottomSpacing)
            
            when (uiState.selectedTab) {
                AppManagerTab.INSTALLING -> {
                    // The download header's badge always uses the visible count, even while
                    // loading.
                    AppManagerDownloadHeader(
                        title = contentTitle,
                        badge = visibleApps.size,
                        cleanup = uiState.apkCleanup,
                        onDeleteApks = onApkCleanup,
                        modifier = headerModifier,
                    )
                }
                
                AppManagerTab.LIBRARY -> {
                    AppManagerLibraryHeader(
                        title = contentTitle,
                        count = displayCount,
                        isLoading = isTabLoading,
                        onRefresh = onRefreshCatalog,
                        modifier = headerModifier,
                    )
                }
                
                else -> {
                    AppManagerContentHeader(
                        title = contentTitle,
                        count = displayCount,
                        modifier = headerModifier,
                    )
                }
            }
            if (isShowingLibraryGroups) {
                // Category tabs sit under the header, followed by a spacer of the
                // orientation-dependent section spacing.
                AppManagerCategoryTabs(
                    categories = uiState.categories,
                    selectedCategory = uiState.selectedCategory,
                    onCategorySelected = onCategorySelected,
                )
                
                Spacer(modifier = Modifier.height(sectionSpacing))
            }
        },
        content = {
            when {
                // The order must match shouldShowEmptyState above, or the header flag and the
                // shown content would disagree.
                isTabLoading && sourceApps.isEmpty() -> {
                    AppManagerLoadingView()
                }
                
                tabError.isNotBlank() && sourceApps.isEmpty() -> {
                    AppManagerEmptyState(
                        title = stringResource(R.string.manager_loading_failed),
                        message = tabError,
                    )
                }
                
                // When secondary groups are to be shown, the list is drawn even with no apps, so
                // that each secondary group can show its inline empty placeholder.
                visibleApps.isEmpty() && !showSecondaryEmptyGroups -> {
                    AppManagerEmptyState(
                        title = stringResource(emptyTexts.first),
                        message = stringResource(emptyTexts.second),
                    )
                }
                
                else -> {
                    AppManagerAppList(
                        groups = appGroups,
                        columnCount = columnCount,
                        tab = uiState.selectedTab,
                        downloadProgress = uiState.downloadProgress,
                        listState = listState,
                        onAppClick = onAppClick,
                        onAppAction = onAppActionClick,
                        onUninstall = onUninstallClick,
                        openingPackageName = openingPackageName,
                    )
                }
            }
        },
    )
}

/**
 * Flattens the groups into lazy items. Each group can add a title item, an inline empty item and
 * rows of columnCount cards. Item keys embed the group title, so they stay unique only while group
 * titles are distinct.
 */
@Composable
private fun AppManagerAppList(
    groups: List<AppManagerAppGroupUiState>,
    columnCount: Int,
    tab: AppManagerTab,
    downloadProgress: Map<Long, AppManagerDownloadProgressUiState>,
    listState: LazyListState,
    onAppClick: (AppManagerAppUiState) -> Unit,
    onAppAction: (AppManagerAppUiState) -> Unit,
    onUninstall: (AppManagerAppUiState) -> Unit,
    openingPackageName: String?,
) {
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val rowSpacing = if (isPortrait) 12.sdp() else 16.sdp()
    
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
    ) {
        // Groups outside the library tab have a blank title, which skips the title and placeholder
        // items and leaves only card rows.
        groups.forEach { group ->
            if (tab == AppManagerTab.LIBRARY && group.title.isNotBlank()) {
                item(key = "group-${group.title}") {
                    Text(
                        text = group.title.ifBlank { stringResource(R.string.manager_uncategorized) },
                        color = appManagerSecondaryText,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Only empty library groups reach this item, and for them the row count below is 0.
            if (tab == AppManagerTab.LIBRARY && group.apps.isEmpty()) {
                item(key = "empty-${group.title}") {
                    AppManagerInlineEmptyState(
                        title = group.emptyTitle(),
                        message = stringResource(R.string.manager_there_are_no_installable_applications_configured_under_this_second_level),
                    )
                }
            }
            // Ceiling division gives the row count. For example, 5 apps in 2 columns gives (5 + 1)
            // / 2 = 3 rows, and 0 apps gives 0. Each row's key comes from its first app: the
            // package name on the installed tab, the identity key elsewhere.
            items(
                count = (group.apps.size + columnCount - 1) / columnCount,
                key = { rowIndex ->
                    val firstAppIndex = rowIndex * columnCount
                    val firstApp = group.apps[firstAppIndex]
                    val appKey = if (tab == AppManagerTab.INSTALLED) {
                        firstApp.packageName
                    } else {
                        firstApp.identityKey
                    }
                    "apps-${group.title}-$appKey"
                },
            ) { rowIndex ->
                val firstAppIndex = rowIndex * columnCount
                // Clamps the last row. With 5 apps in 2 columns, row 2 starts at index 4 and ends
                // at 5, holding one card.
                val endIndex = minOf(firstAppIndex + columnCount, group.apps.size)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        if (columnCount > 1) 24.sdp() else 0.sdp(),
                    ),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (index in firstAppIndex until endIndex) {
                        val appItem = group.apps[index]
                        val progress = downloadProgress[appItem.id]
                        val description = appItem.descriptionForTab(tab)
                        // Uninstall appears only on the installed and updates tabs, and only when
                        // the app allows it.
                        val showUninstall =
                            appItem.canUninstall && (tab == AppManagerTab.INSTALLED || tab == AppManagerTab.UPDATES)
                        val showVersion = tab == AppManagerTab.INSTALLED
                        // The download panel shows for any app that is not yet installed, either on the
                        // installing tab or on any tab while download progress exists.
                        val showDownloadPanel =
                            appItem.installState != AppManagerInstallState.INSTALLED &&
                                (tab == AppManagerTab.INSTALLING || progress != null)
                        // Only the updates tab passes a status text (the app's remark). Version
                        // details show only on the installed tab.
                        AppManagerAppCard(
                            app = appItem,
                            descriptionText = description,
                            modifier = Modifier.weight(1f),
                            canUninstall = showUninstall,
                            showPackageInfo = showVersion,
                            showDownloadPanel = showDownloadPanel,
                            downloadProgress = progress,
                            statusText = if (tab == AppManagerTab.UPDATES) appItem.remark else "",
                            onClick = onAppClick,
                            onActionClick = onAppAction,
                            onUninstallClick = onUninstall,
                            isLoading = appItem.packageName == openingPackageName,
                        )
                    }
                    // Weighted spacers fill a short last row so its cards keep the same width as
                    // the full rows above. One card in a 2-column row gets 1 spacer.
                    repeat(columnCount - (endIndex - firstAppIndex)) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A centered accent-colored spinner, shown only while the tab loads with an empty source.
 */
@Composable
private fun AppManagerLoadingView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            color = appManagerAccent,
            strokeWidth = 5.sdp(),
        )
    }
}

/**
 * Returns the (title, message) string resource pair for the empty state. A search keyword
 * overrides the tab-specific texts. On the updates tab, the message depends on whether the catalog
 * itself is empty.
 */
private fun emptyStateText(uiState: AppManagerUiState): Pair<Int, Int> {
    return when {
        uiState.searchKeyword.isNotBlank() -> {
            R.string.manager_app_not_found to R.string.manager_change_the_keyword_and_try_again
        }
        
        else -> when (uiState.selectedTab) {
            AppManagerTab.INSTALLING -> {
                R.string.manager_no_installation_tasks_yet to R.string.manager_installation_progress_will_be_displayed_after_downloading_or_updating_th
            }
            
            AppManagerTab.LIBRARY -> libraryEmptyStateText(uiState)
            AppManagerTab.INSTALLED -> {
                R.string.manager_no_installed_apps_yet to R.string.manager_after_installation_you_can_quickly_open_or_uninstall_the_application
            }
            
            AppManagerTab.UPDATES -> {
                R.string.manager_there_are_currently_no_updated_applications to if (uiState.apps.isEmpty()) {
                    R.string.manager_update_catalog_empty
                } else {
                    R.string.manager_no_newer_catalog_versions
                }
            }
        }
    }
}

/**
 * Checks run in order: a search keyword first, then a catalog with no categories and no apps
 * (nothing configured on the server), then a selected primary category with no matches, then a
 * generic message.
 */
private fun libraryEmptyStateText(uiState: AppManagerUiState): Pair<Int, Int> {
    return when {
        uiState.searchKeyword.trim().isNotBlank() -> {
            R.string.manager_app_not_found to R.string.manager_change_the_keyword_and_try_again
        }
        
        uiState.categories.isEmpty() && uiState.apps.isEmpty() -> {
            R.string.manager_application_list_is_empty to R.string.manager_the_server_has_not_yet_been_configured_to_install_applications
        }
        
        uiState.selectedCategory.isNotBlank() -> {
            R.string.manager_there_is_currently_no_application_for_the_first_level_classification to R.string.manager_there_are_no_applications_to_display_under_the_current_first
        }
        
        else -> {
            R.string.manager_no_application_yet to R.string.manager_there_are_currently_no_apps_to_display
        }
    }
}

/**
 * The installed tab starts from installed apps enriched with catalog data, and every other tab
 * starts from the catalog. After the tab filter, a trimmed keyword is matched case-insensitively
 * against display name, introduction and package name. For example, " demo " keeps an app named
 * "Demo Tool".
 */
private fun visibleAppsForCurrentTab(uiState: AppManagerUiState): List<AppManagerAppUiState> {
    val sourceApps = if (uiState.selectedTab == AppManagerTab.INSTALLED) {
        AppManagerInstalledCatalog.enrichInstalled(uiState.installedApps, uiState.apps)
    } else {
        uiState.apps
    }
    val selectedApps = when (uiState.selectedTab) {
        // Keeps catalog apps whose id is in the installing set, in catalog order.
        AppManagerTab.INSTALLING -> sourceApps.filter { uiState.installingAppIds.contains(it.id) }
        AppManagerTab.LIBRARY -> filterByCategory(sourceApps, uiState.selectedCategory)
        // Keeps only entries with a known installed version code.
        AppManagerTab.INSTALLED -> sourceApps.filter { it.installedVersionCode != null }
        AppManagerTab.UPDATES -> AppManagerInstalledCatalog.updates(sourceApps)
    }
    val keyword = uiState.searchKeyword.trim()
    if (keyword.isBlank()) return selectedApps
    
    return selectedApps.filter { app ->
        app.displayName.contains(keyword, ignoreCase = true) ||
            app.displayIntroduction.contains(keyword, ignoreCase = true) ||
            app.packageName.contains(keyword, ignoreCase = true)
    }
}

/**
 * Falls through several steps. A blank category returns every app. Otherwise it tries
 * case-insensitive exact matches on the primary category, then substring matches on four metadata
 * fields. If nothing matches and every app has blank metadata, all apps are returned; otherwise
 * the result is empty.
 */
private fun filterByCategory(
    apps: List<AppManagerAppUiState>,
    category: String,
): List<AppManagerAppUiState> {
    if (category.isBlank()) return apps
    
    val exactMatches = apps.filter { it.primaryCategoryName.equals(category, ignoreCase = true) }
    if (exactMatches.isNotEmpty()) return exactMatches
    // Fuzzy matching is only used when no app carries a primary category.
    if (apps.any { it.primaryCategoryName.isNotBlank() }) return emptyList()
    
    // For example, with every primary category blank, category "retail" matches an app whose
    // distributionScope is "Retail-Store".
    val fuzzyMatches = apps.filter { app ->
        listOf(
            app.primaryCategoryName,
            app.distributionProduct,
            app.distributionScope,
            app.typeDesc,
        ).any { value -> value.contains(category, ignoreCase = true) }
    }
    if (fuzzyMatches.isNotEmpty()) return fuzzyMatches
    // An empty input is returned as it is. Without this check, all() on an empty list would be
    // true and return it anyway.
    if (apps.isEmpty()) return apps
    
    // When no app carries any of the four fields, the category cannot be applied, so the
    // unfiltered list is shown rather than an empty screen.
    return if (
        apps.all { app ->
            listOf(
                app.primaryCategoryName,
                app.distributionProduct,
                app.distributionScope,
                app.typeDesc,
            ).all(String::isBlank)
        }
    ) {
        apps
    } else {
        emptyList()
    }
}

/**
 * True only on the library tab, with no search, no visible apps, and secondary categories under
 * the selected primary. In that case the list shows each secondary group with an inline
 * placeholder instead of the full empty state.
 */
private fun shouldShowSecondaryEmptyGroups(
    uiState: AppManagerUiState,
    visibleApps: List<AppManagerAppUiState>,
): Boolean {
    return uiState.selectedTab == AppManagerTab.LIBRARY &&
        uiState.searchKeyword.trim().isBlank() &&
        visibleApps.isEmpty() &&
        secondaryCategoriesForSelectedPrimary(uiState).isNotEmpty()
}

/**
 * Outside the library tab, or while searching, apps are grouped plainly. Otherwise groups follow
 * the configured secondary category order, empty ones included, and apps that match no configured
 * title are appended as extra groups. For example, categories [A, B] with apps in B and C give A
 * (empty), B, C.
 */
private fun visibleGroupsForCurrentTab(
    uiState: AppManagerUiState,
    visibleApps: List<AppManagerAppUiState>,
    uncategorizedText: String,
): List<AppManagerAppGroupUiState> {
    if (uiState.selectedTab != AppManagerTab.LIBRARY || uiState.searchKeyword.trim().isNotBlank()) {
        return visibleApps.toGroups(uiState.selectedTab, uncategorizedText)
    }
    
    val secondaryCategories = secondaryCategoriesForSelectedPrimary(uiState)
    if (secondaryCategories.isEmpty()) {
        return visibleApps.toGroups(uiState.selectedTab, uncategorizedText)
    }
    
    // An app with a blank secondary category falls back to its typeDesc, then to the uncategorized
    // text, so every app lands in some titled group.
    val appsByTitle = visibleApps.groupBy { app -> app.secondaryGroupTitle(uncategorizedText) }
    val orderedGroups = secondaryCategories.map { category ->
        AppManagerAppGroupUiState(
            title = category.title,
            apps = appsByTitle[category.title].orEmpty(),
        )
    }
    val categoryTitles = secondaryCategories.map { it.title }.toSet()
    val looseApps = visibleApps.filterNot { app ->
        app.secondaryGroupTitle(uncategorizedText) in categoryTitles
    }
    return if (looseApps.isEmpty()) {
        orderedGroups
    } else {
        orderedGroups + looseApps.toGroups(uiState.selectedTab, uncategorizedText)
    }
}

/**
 * A blank selection has no secondary categories. Otherwise they are looked up by the selected
 * primary category's title.
 */
private fun secondaryCategoriesForSelectedPrimary(uiState: AppManagerUiState): List<AppManagerCategoryUiState> {
    if (uiState.selectedCategory.isBlank()) return emptyList()
    return uiState.secondaryCategoriesByPrimaryTitle[uiState.selectedCategory].orEmpty()
}

/**
 * Builds the inline placeholder title: a formatted message naming the group, or a generic one when
 * the title is blank.
 */
@Composable
private fun AppManagerAppGroupUiState.emptyTitle(): String {
    return if (title.isBlank()) {
        stringResource(R.string.manager_there_is_currently_no_application_for_secondary_classification)
    } else {
        stringResource(R.string.manager_no_application_yet_format, title)
    }
}

private fun AppManagerAppUiState.secondaryGroupTitle(uncategorizedText: String): String {
    return secondaryCategoryName.ifBlank { typeDesc.ifBlank { uncategorizedText } }
}

/**
 * Outside the library tab, all apps go into one untitled group, which the list renders without a
 * heading. On the library tab, groupBy keeps groups in the order their first app appears.
 */
private fun List<AppManagerAppUiState>.toGroups(
    tab: AppManagerTab,
    uncategorizedText: String,
): List<AppManagerAppGroupUiState> {
    if (tab != AppManagerTab.LIBRARY) {
        return listOf(AppManagerAppGroupUiState(title = "", apps = this))
    }
    return groupBy { app -> app.secondaryGroupTitle(uncategorizedText) }
        .map { (groupTitle, groupApps) ->
            AppManagerAppGroupUiState(title = groupTitle, apps = groupApps)
        }
}

/**
 * Installing and library cards show the introduction or a placeholder. Installed cards show the
 * installed version, with "--" when it is blank. Update cards prefer the installed date text, then
 * the introduction, then the placeholder.
 */
@Composable
private fun AppManagerAppUiState.descriptionForTab(tab: AppManagerTab): String {
    return when (tab) {
        AppManagerTab.INSTALLING, AppManagerTab.LIBRARY -> introduction.ifBlank { stringResource(R.string.manager_no_description)
        }
        
        AppManagerTab.INSTALLED -> stringResource(
            R.string.manager_version_format,
            installedVersionName.ifBlank { "--" },
        )
        
        AppManagerTab.UPDATES -> installedDateText.ifBlank {
            introduction.ifBlank { stringResource(R.string.manager_no_description)
            }
        }
    }
}

/**
 * Previews of the populated state and of the all-empty, primary-empty and secondary-empty states
 * from AppManagerPreviewData.
 */
@Preview
@Composable
private fun AppManagerScreenPreview() {
    AppManagerScreenPreviewContent(uiState = AppManagerPreviewData.uiState)
}

@Preview
@Composable
private fun AppManagerAllEmptyPreview() {
    AppManagerScreenPreviewContent(uiState = AppManagerPreviewData.allEmptyUiState)
}

@Preview
@Composable
private fun AppManagerPrimaryEmptyPreview() {
    AppManagerScreenPreviewContent(uiState = AppManagerPreviewData.primaryEmptyUiState)
}

@Preview
@Composable
private fun AppManagerSecondaryEmptyPreview() {
    AppManagerScreenPreviewContent(uiState = AppManagerPreviewData.secondaryEmptyUiState)
}

/**
 * Renders the screen inside the app theme with no-op callbacks and a fixed version string. The
 * optional parameters keep their defaults, so no app shows a loading state.
 */
@Composable
private fun AppManagerScreenPreviewContent(uiState: AppManagerUiState) {
    OrderSystemTheme(designWidthDp = 1808.0f) {
        AppManagerScreen(
            uiState = uiState,
            appVersion = "2.10",
            onSearchChange = {},
            onTabSelected = {},
            onCategorySelected = {},
            onRefreshCatalog = {},
            onAutoUpdateChange = {},
            onAppClick = {},
            onAppActionClick = {},
            onUninstallClick = {},
            onBackFromDetail = {},
        )
    }
}
