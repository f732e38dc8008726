/*
 * Drives the app-manager screen from one Compose state, uiState, which loaders and handlers
 * replace with copies. onCreate restores any install waiting for permission, shows the last cached
 * state, subscribes to download snapshots, checks for a self-update and fetches the catalog.
 * onResume re-reads installed apps and local install states. Each fetched catalog passes through
 * download restore, the backend auto-installer and the pending install queue. Installs and app
 * opens run as installJob and openAppJob, never both at once, while actionPreparation shows a
 * waiting dialog. installApkFile hands the APK either to the system service or to the system
 * installer page.
 */
package com.selvero.xyxpos.manager

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.intent.CoreTrustedExternalActivityResolver
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.sysapi.SysApiAppHelper
import com.selvero.xyxpos.core.ui.dialog.CorePermissionPromptDialog
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.update.CoreAppUpdateEngine
import com.selvero.xyxpos.corebase.R as CoreR
import com.selvero.xyxpos.manager.bean.AppManagerActionPreparation
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadSnapshot
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import com.selvero.xyxpos.manager.bean.AppManagerInstallRequest
import com.selvero.xyxpos.manager.bean.AppManagerInstallState
import com.selvero.xyxpos.manager.bean.AppManagerTab
import com.selvero.xyxpos.manager.bean.AppManagerUiState
import com.selvero.xyxpos.manager.component.AppManagerActionWaitingDialog
import com.selvero.xyxpos.manager.component.AppManagerSelfUpdateDialog
import com.selvero.xyxpos.manager.data.AppManagerBackendAutoInstaller
import com.selvero.xyxpos.manager.data.AppManagerDownloadCoordinator
import com.selvero.xyxpos.manager.data.AppManagerInstalledCatalog
import com.selvero.xyxpos.manager.data.AppManagerNetworkConfig
import com.selvero.xyxpos.manager.data.AppManagerRepository
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用管理主页：应用库、已安装、安装中、更新四个页签，应用详情，自升级弹窗、安装权限提示和等待弹窗。
 *
 * 页面状态在这里，点击等动作由同包的处理器类转交回来。
 */
class AppManagerActivity : BaseActivity() {
    override val designWidthDp: Float = 1808f

    /**
     * Handlers always write a whole new copy, which is what lets Compose notice each change.
     */
    internal var uiState by mutableStateOf(AppManagerUiState())
    /**
     * Set in onCreate before any observer or handler can use it.
     */
    internal lateinit var downloadCoordinator: AppManagerDownloadCoordinator

    /** The pending open or install; while set, the waiting dialog shows. */
    internal var actionPreparation by mutableStateOf<AppManagerActionPreparation?>(null)
    /**
     * openInstalledApp, startInstall and processPendingInstallQueue each return early while either
     * job is still active.
     */
    internal var installJob: Job? = null
    internal var openAppJob: Job? = null

    /** The app whose install is under way or waits for the install permission. */
    internal var activeInstallPromptAppId by mutableStateOf<Long?>(null)

    /** An install held back until the install permission is granted; kept across recreation. */
    private var pendingInstallRequest by mutableStateOf<AppManagerInstallRequest?>(null)

    private lateinit var repository: AppManagerRepository
    private lateinit var backendAutoInstaller: AppManagerBackendAutoInstaller
    private val selfUpdateController = AppManagerSelfUpdateController()
    /**
     * Holds the unsubscribe function from downloadCoordinator.observe, which onDestroy calls and
     * then clears.
     */
    private var stopObservingDownloads: (() -> Unit)? = null
    /**
     * Kept so that loadCatalog ignores a new request while a fetch is still running.
     */
    private var catalogJob: Job? = null

    /**
     * The handlers are built once per activity, so each recomposition passes the same instances to
     * the screen.
     */
    private val onAutoUpdateChange = AutoUpdateChangeListener(this)
    private val onOpenDetail = OpenDetailAction(this)
    private val onPrimaryAction = PrimaryActionHandler(this)
    private val onUninstall = UninstallRequestHandler(this)
    private val onNetworkConfig = NetworkConfigDialogAction(this)
    private val onDeleteCachedApks = DeleteCachedApksAction(this)
    private val onOpenInstallPermissionSettings = OpenInstallPermissionSettingsAction(this)
    private val onConfirmUpdate = ConfirmUpdateAction(selfUpdateController)
    private val onDismissUpdate = DismissUpdateAction(selfUpdateController)

    /** Returning from the install-permission page resumes the held-back install. */
    private val installPermissionSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs whatever the result code is, because the queue checks the install permission
            // itself.
            processPendingInstallQueue(uiState.apps, uiState.downloadProgress)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = AppManagerRepository(this)
        downloadCoordinator = AppManagerDownloadCoordinator.get(this)
        backendAutoInstaller = AppManagerBackendAutoInstaller.get(this)
        // A request saved before recreation comes back here, and setting activeInstallPromptAppId
        // from it shows its permission prompt again.
        pendingInstallRequest = AppManagerInstallRequest.restore(savedInstanceState?.getBundle(KEY_INSTALL_REQUEST))
        activeInstallPromptAppId = pendingInstallRequest?.appId
        // The last state of this process shows at once; the catalog is then fetched again.
        AppManagerRuntimeCache.peek()?.let { cached -> uiState = cached }
        // Subscribed before the catalog fetch, so snapshots reach uiState through
        // applyDownloadSnapshot from the start.
        stopObservingDownloads = downloadCoordinator.observe(ApplyDownloadSnapshotHandler(this))
        // The saved auto-update flag is read first because it decides whether the self-update
        // check prompts.
        lifecycleScope.launch {
            val autoUpdate = loadAutoUpdateEnabledValue()
            uiState = uiState.copy(autoUpdateEnabled = autoUpdate)
            // With auto update on, the new version downloads and installs without a prompt.
            checkSelfUpdate(showPrompt = !autoUpdate, manual = false)
        }
        // Opening the page passes false on to the backend installer's reconcile, while the refresh
        // action and a saved network config pass true.
        loadCatalog(retryFailures = false)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the page re-reads what is installed, since installs and uninstalls may
        // finish while the page is in the background.
        loadInstalledApps()
        refreshLocalStates()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a waiting install is saved; with none, the bundle gets no entry and restore
        // receives null on recreation.
        pendingInstallRequest?.let { outState.putBundle(KEY_INSTALL_REQUEST, it.save()) }
    }

    override fun onDestroy() {
        // Download observation and the self-update controller are released before super.onDestroy.
        stopObservingDownloads?.invoke()
        stopObservingDownloads = null
        selfUpdateController.dispose()
        super.onDestroy()
    }

    @Composable
    override fun ScreenContent() {
        AppManagerScreen(
            uiState = uiState,
            appVersion = BuildConfig.VERSION_NAME,
            onSearchChange = { keyword -> uiState = uiState.copy(searchKeyword = keyword) },
            onTabSelected = ::selectTab,
            onCategorySelected = { category -> uiState = uiState.copy(selectedCategory = category) },
            onRefreshCatalog = { loadCatalog(retryFailures = true) },
            onAutoUpdateChange = onAutoUpdateChange,
            onAppClick = onOpenDetail,
            onAppActionClick = onPrimaryAction,
            onUninstallClick = onUninstall,
            onBackFromDetail = { uiState = uiState.copy(detailApp = null) },
            onNetworkConfigClick = onNetworkConfig,
            onExitClick = { exitAppManager() },
            onApkCleanup = onDeleteCachedApks,
            openingPackageName = actionPreparation?.openingPackageName,
        )
        // While a preparation is set, the waiting dialog shows. Its drawn signal completes once
        // the dialog has drawn, and dismissing the dialog cancels whichever job is running.
        actionPreparation?.let { preparation ->
            AppManagerActionWaitingDialog(
                titleRes = preparation.titleRes,
                appName = preparation.appName,
                onDrawn = { preparation.drawn.complete(Unit) },
                onDismiss = {
                    installJob?.cancel()
                    openAppJob?.cancel()
                },
            )
        }
        // The prompt needs both values. Dismissing it drops the request, so a later return from
        // settings starts nothing.
        if (pendingInstallRequest != null && activeInstallPromptAppId != null) {
            CorePermissionPromptDialog(
                title = getString(R.string.manager_install_access),
                message = getString(R.string.manager_please_allow_installation_of_applications_from_unknown_sources_in_system),
                confirmText = getString(R.string.manager_authorize),
                dismissText = getString(R.string.manager_not_now),
                onConfirm = onOpenInstallPermissionSettings,
                onDismiss = {
                    pendingInstallRequest = null
                    activeInstallPromptAppId = null
                },
            )
        }
        selfUpdateController.state?.let { state ->
            AppManagerSelfUpdateDialog(state = state, onConfirm = onConfirmUpdate, onDismiss = onDismissUpdate)
        }
    }

    internal fun applyDownloadSnapshot(snapshot: AppManagerDownloadSnapshot) {
        val previous = uiState.downloadProgress
        uiState = uiState.copy(
            installingAppIds = snapshot.installingAppIds,
            downloadProgress = snapshot.progressMap,
        )
        // The cleanup summary is recounted only when a task appears, goes or changes status, not
        // on every progress tick.
        val statusChanged = previous.keys != snapshot.progressMap.keys ||
            previous.any { (appId, progress) -> snapshot.progressMap[appId]?.status != progress.status }
        // A task that goes from DOWNLOADING to COMPLETED counts as a change, but a progress update
        // with the same status does not. The summary is recounted only while the INSTALLING tab is
        // selected, and selectTab recounts it on entering that tab.
        if (statusChanged && uiState.selectedTab == AppManagerTab.INSTALLING) refreshApkCleanup()
    }

    internal fun handleAutoUpdateChange(enabled: Boolean) {
        uiState = uiState.copy(autoUpdateEnabled = enabled)
        // Stored so that the next start reads the same choice.
        CorePreferenceStorage.putBoolean(this, KEY_AUTO_UPDATE, enabled)
        // Turning it on looks for a new version straight away and applies it without a prompt.
        if (enabled) checkSelfUpdate(showPrompt = false, manual = false)
    }

    internal suspend fun loadAutoUpdateEnabled(): Boolean = withContext(Dispatchers.IO) {
        // With nothing saved, auto update counts as on.
        CorePreferenceStorage.getBoolean(this@AppManagerActivity, KEY_AUTO_UPDATE, true)
    }

    internal fun deleteCachedApks() {
        // The cleaning flag is set before the coroutine starts, so a second tap during cleanup
        // does nothing.
        if (uiState.apkCleanup.cleaning) return
        uiState = uiState.copy(apkCleanup = uiState.apkCleanup.copy(cleaning = true))
        lifecycleScope.launch {
            try {
                // The protected ids and the self-update flag keep APKs that are still in use out
                // of the deletion.
                val result = downloadCoordinator.deleteCachedApks(protectedApkIds(), protectSelfUpdate())
                Toaster.show(
                    getString(
                        when {
                            // Zero failures counts as done even when nothing was deleted. For
                            // example, 3 deleted with 1 failed is partial, and 0 deleted with 2
                            // failed is failed.
                            result.failedCount == 0 -> R.string.manager_apk_cleanup_done
                            result.deletedCount > 0 -> R.string.manager_apk_cleanup_partial
                            else -> R.string.manager_apk_cleanup_failed
                        }
                    )
                )
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends as cancelled, and the
                // finally block runs either way.
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "删除缓存 APK 失败", error)
                Toaster.show(getString(R.string.manager_apk_cleanup_failed))
            } finally {
                // The flag is reset on every exit path, and the cleanup summary is then recounted
                // after the deletion.
                uiState = uiState.copy(apkCleanup = uiState.apkCleanup.copy(cleaning = false))
                refreshApkCleanup()
            }
        }
    }

    internal fun showNetworkConfigDialog() {
        CoreHttpEnvConfigDialogLauncher.show(
            activity = this,
            moduleTitle = getString(R.string.manager_network_config),
            initialConfig = AppManagerNetworkConfig.dialogConfig(this),
            saveCallback = { config ->
                AppManagerNetworkConfig.saveDialogConfig(this, config).also { saved ->
                    if (saved) {
                        // Later requests go to the saved address; the catalog is fetched from it.
                        val baseUrl = AppManagerNetworkConfig.defaultBaseUrl(this)
                        CoreNetwork.updateConfig { current -> current.copy(defaultBaseUrl = baseUrl) }
                        // The repository is recreated once the base URL has been changed.
                        repository = AppManagerRepository(this)
                        Toaster.show(getString(R.string.manager_network_settings_saved))
                        loadCatalog(retryFailures = true)
                    }
                }
            },
        )
    }

    internal fun openDetail(app: AppManagerAppUiState) {
        // The list entry shows at once and is replaced by the fetched detail when it arrives.
        uiState = uiState.copy(detailApp = app)
        lifecycleScope.launch {
            try {
                val detail = repository.fetchAppDetail(app)
                // A detail that arrives after the page was left or switched is dropped.
                if (uiState.detailApp?.identityKey == app.identityKey) {
                    uiState = uiState.copy(detailApp = detail)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "应用详情加载失败 appId=${app.id}", error)
                // A failure the network layer can describe is shown in its own words; otherwise
                // the fallback text is shown.
                Toaster.show(failureText(error, R.string.manager_application_details_loading_failed))
            }
        }
    }

    internal fun openInstallPermissionSettingsFromPrompt() {
        try {
            // The result comes back to installPermissionSettings, which resumes the held-back
            // install.
            installPermissionSettings.launch(CorePermissionManager.installPackageSettingsIntent(this))
        } catch (error: Exception) {
            CoreLogger.e(TAG, "打开系统安装权限页失败", error)
            CoreProminentNoticeManager.showError(
                getString(R.string.manager_unable_to_open_installation_permission_settings)
            )
        }
    }

    internal fun handlePrimaryAction(app: AppManagerAppUiState) {
        // This app itself is updated through the update channel, not the catalog.
        if (app.canCheckUpdate) {
            checkSelfUpdate(showPrompt = true, manual = true)
            return
        }
        if (app.installState == AppManagerInstallState.INSTALLED) {
            // An installed app that cannot be opened does nothing.
            if (app.canOpen) openInstalledApp(app)
            return
        }
        // An app without an id has no download to drive, so the tap is ignored.
        val appId = app.id ?: return
        val progress = uiState.downloadProgress[appId]
        when {
            // Tapping a running download pauses it.
            progress?.status == AppManagerDownloadStatus.DOWNLOADING -> downloadCoordinator.pauseDownload(appId)
            progress?.status == AppManagerDownloadStatus.VERIFYING_APK ->
                Toaster.show(getString(R.string.manager_apk_is_downloading_please_wait))
            // A COMPLETED task that carries a message falls through to the else branch, so it is
            // retried or downloaded again rather than installed.
            progress?.status == AppManagerDownloadStatus.COMPLETED && progress.message.isBlank() -> startInstall(app)
            // Automatic apps go back through the backend installer, the others download again or
            // continue from their breakpoint.
            else -> if (app.auto) backendAutoInstaller.retry(app) else downloadCoordinator.startDownload(app)
        }
    }

    internal fun requestUninstall(app: AppManagerAppUiState) {
        val packageNameValue = app.packageName
        // A blank package name stops the request before any background work starts.
        if (packageNameValue.isBlank()) {
            Toaster.show(getString(R.string.manager_the_application_package_name_is_empty_and_cannot_be_uninstalled))
            return
        }
        // The uninstall call runs on IO. Both success and unconfirmed outcomes lead to
        // onPackagesChanged, which re-reads state on the UI thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                SysApiAppHelper.uninstallApp(
                    applicationContext,
                    packageNameValue,
                    object : SysApiAppHelper.UninstallCallback {
                        override fun onSuccess() = onPackagesChanged()

                        override fun onFailure(error: String?) {
                            CoreLogger.w(TAG, "卸载失败 package=$packageNameValue message=$error")
                            Toaster.show(error?.takeIf { it.isNotBlank() } ?: getString(R.string.manager_unable_to_open_uninstall_page))
                        }

                        override fun onUnconfirmed(error: String?) = onPackagesChanged()
                    }
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "卸载请求失败 package=$packageNameValue", error)
                Toaster.show(getString(R.string.manager_unable_to_open_uninstall_page))
            }
        }
    }

    /**
     * Installs through the device system service or, with the install-packages permission, the
     * package installer; otherwise opens the system installer page on a FileProvider URI. Returns
     * true once the install was handed on.
     */
    internal suspend fun installApkFile(request: AppManagerInstallRequest, installFile: File): Boolean {
        // validApkFile is checked first, so neither the system channel nor a URI is tried for a
        // file that fails the check.
        if (!validApkFile(installFile)) {
            Toaster.show(getString(R.string.manager_apk_file_cannot_be_accessed_download_it_again))
            return false
        }
        // Decided on IO: either the system service or the install-packages permission lets the APK
        // be installed without the installer page.
        val systemInstall = withContext(Dispatchers.IO) {
            SysApiAppHelper.isSysApiAvailable(this@AppManagerActivity) ||
                CorePermissionManager.isGranted(this@AppManagerActivity, Manifest.permission.INSTALL_PACKAGES)
        }
        if (systemInstall) {
            // Returns true as soon as the system install is launched; its outcome arrives later
            // through the callbacks in submitSystemInstall.
            lifecycleScope.launch(Dispatchers.IO) { submitSystemInstall(request, installFile) }
            return true
        }
        val apkUri = try {
            // Throws IllegalArgumentException when the file lies outside the paths the
            // FileProvider shares.
            FileProvider.getUriForFile(this, "$packageName.fileProvider", installFile)
        } catch (error: IllegalArgumentException) {
            CoreLogger.e(TAG, "APK 不在可共享目录 path=${installFile.absolutePath}", error)
            Toaster.show(getString(R.string.manager_apk_file_cannot_be_accessed_download_it_again))
            return false
        }
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(apkUri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        // Null when no system handler can take the intent; the install then stops with a message.
        val trustedIntent = CoreTrustedExternalActivityResolver.bindToSystemHandler(this, installIntent)
        if (trustedIntent == null) {
            Toaster.show(getString(R.string.manager_unable_to_open_apk_installer))
            return false
        }
        try {
            // The installer must be able to read the URI before it starts, so a failure here stops
            // the install.
            grantApkReadPermission(trustedIntent, apkUri)
        } catch (error: Exception) {
            CoreLogger.e(TAG, "授予安装器 APK 读取权限失败 appId=${request.appId}", error)
            Toaster.show(getString(R.string.manager_unable_to_grant_the_apk_installer_access_to_the_file))
            return false
        }
        return try {
            // Starting the trusted intent counts as handing the install on; the install itself
            // then runs in the system installer.
            startActivity(trustedIntent)
            true
        } catch (error: ActivityNotFoundException) {
            CoreLogger.e(TAG, "打开系统安装页失败 appId=${request.appId}", error)
            Toaster.show(getString(R.string.manager_unable_to_open_apk_installer))
            false
        } catch (error: SecurityException) {
            CoreLogger.e(TAG, "打开系统安装页失败 appId=${request.appId}", error)
            Toaster.show(getString(R.string.manager_unable_to_open_apk_installer))
            false
        }
    }

    /**
     * Starts the install held back for the install permission, once the permission is granted and
     * nothing else is running; a request whose download is gone is dropped.
     */
    internal fun processPendingInstallQueue(
        apps: List<AppManagerAppUiState>,
        downloadProgress: Map<Long, AppManagerDownloadProgressUiState>,
    ) {
        val request = pendingInstallRequest ?: return
        // Nothing starts while an install or an app open is running. The request stays queued for
        // the next call from the permission result, a catalog load or a local refresh.
        if (installJob?.isActive == true || openAppJob?.isActive == true) return
        // Without the permission, the request stays queued.
        if (!CorePermissionManager.canInstallPackages(this)) return
        // The request must still equal what fromApp builds from the current entry. If the entry
        // has changed so that fromApp builds a different request, no app matches and the request
        // is dropped.
        val app = apps.firstOrNull { app ->
            app.id == request.appId && AppManagerInstallRequest.fromApp(app) == request
        }
        // A request whose download is missing or not COMPLETED is also dropped, and the prompt
        // state for that app is cleared.
        if (app == null || downloadProgress[request.appId]?.status != AppManagerDownloadStatus.COMPLETED) {
            pendingInstallRequest = null
            if (activeInstallPromptAppId == request.appId) activeInstallPromptAppId = null
            return
        }
        startInstall(app)
    }

    /**
     * A null intent stays null; otherwise NEW_TASK is added to it.
     */
    internal suspend fun appLaunchIntent(packageNameValue: String): Intent? =
        launchIntentForPackage(packageNameValue)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun selectTab(tab: AppManagerTab) {
        uiState = uiState.copy(selectedTab = tab)
        if (tab == AppManagerTab.INSTALLING) refreshApkCleanup()
    }

    private fun loadCatalog(retryFailures: Boolean) {
        // A second call while a fetch is running is ignored rather than queued, so its
        // retryFailures value has no effect.
        if (catalogJob?.isActive == true) return
        // loading is set at once and any stale error is cleared, so the UI shows the fetch as
        // running.
        uiState = uiState.copy(loading = true, errorMessage = "")
        catalogJob = lifecycleScope.launch {
            try {
                val catalog = repository.fetchCatalog()
                // The chosen category is kept if the new catalog still has it, otherwise the first
                // category is used, otherwise an empty title. For example, with categories Games
                // and Tools, a previous Music becomes Games.
                val selected = uiState.selectedCategory.takeIf { title ->
                    catalog.categories.any { it.title == title }
                } ?: catalog.categories.firstOrNull()?.title.orEmpty()
                // An open detail is replaced by its fresh catalog entry, matched by identityKey,
                // or kept as it is when the catalog no longer lists it.
                uiState = uiState.copy(
                    loading = false,
                    categories = catalog.categories,
                    secondaryCategoriesByPrimaryTitle = catalog.secondaryCategoriesByPrimaryTitle,
                    apps = catalog.apps,
                    selectedCategory = selected,
                    detailApp = uiState.detailApp?.let { shown ->
                        catalog.apps.firstOrNull { it.identityKey == shown.identityKey } ?: shown
                    },
                )
                // The cached state lets the next onCreate in this process show this list at once.
                AppManagerRuntimeCache.update(uiState)
                // Download progress is restored before reconcile and the pending queue, because
                // the queue reads it to see whether a download is COMPLETED.
                applyDownloadSnapshot(downloadCoordinator.restoreForApps(catalog.apps))
                backendAutoInstaller.reconcile(catalog.apps, retryFailures)
                processPendingInstallQueue(uiState.apps, uiState.downloadProgress)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "应用列表加载失败", error)
                val message = failureText(error, R.string.manager_application_list_loading_failed)
                uiState = uiState.copy(loading = false, errorMessage = message)
                // With a list already shown the error stays hidden behind it, so it is also told.
                if (uiState.apps.isNotEmpty()) Toaster.show(message)
            }
        }
    }

    private fun loadInstalledApps() {
        uiState = uiState.copy(installedAppsLoading = true, installedAppsError = "")
        // Runs on every resume and after package changes. A failure keeps the previous list and
        // sets an error text.
        lifecycleScope.launch {
            try {
                val installed = repository.fetchInstalledApps()
                uiState = uiState.copy(installedApps = installed, installedAppsLoading = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "本机应用读取失败", error)
                uiState = uiState.copy(
                    installedAppsLoading = false,
                    installedAppsError = getString(R.string.manager_installed_apps_loading_failed),
                )
            }
        }
    }

    /** Re-reads the device's install state of the catalog apps, e.g. after an install or uninstall. */
    private fun refreshLocalStates() {
        val catalog = uiState.apps
        // With no catalog yet there is nothing to refresh; loadCatalog handles the first load.
        if (catalog.isEmpty()) return
        lifecycleScope.launch {
            val refreshed = repository.refreshLocalStates(catalog)
            // Applied to uiState.apps as it is after the read, not to the list captured before it.
            uiState = uiState.copy(apps = AppManagerInstalledCatalog.refreshCatalog(uiState.apps, refreshed))
            backendAutoInstaller.reconcile(uiState.apps)
            processPendingInstallQueue(uiState.apps, uiState.downloadProgress)
        }
    }

    private fun onPackagesChanged() {
        // Installer callbacks may arrive off the main thread, so the refresh is posted to the UI
        // thread and skipped once the activity is destroyed.
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            loadInstalledApps()
            refreshLocalStates()
        }
    }

    private fun refreshApkCleanup() {
        lifecycleScope.launch {
            // Uses the same protected ids and self-update flag as deleteCachedApks.
            val summary = downloadCoordinator.apkCleanupSummary(protectedApkIds(), protectSelfUpdate())
            // The cleaning flag is taken from the current state, so a recount cannot end a cleanup
            // that is still running.
            uiState = uiState.copy(apkCleanup = summary.copy(cleaning = uiState.apkCleanup.cleaning))
        }
    }

    /** The APKs of the app being installed stay, and so does a self-update in progress. */
    private fun protectedApkIds(): Set<Long> = setOfNotNull(activeInstallPromptAppId, pendingInstallRequest?.appId)

    private fun protectSelfUpdate(): Boolean =
        CoreAppUpdateEngine.workInProgress.value || selfUpdateController.state != null

    private fun openInstalledApp(app: AppManagerAppUiState) {
        if (app.packageName.isBlank()) {
            Toaster.show(getString(R.string.manager_the_application_package_name_is_empty_and_cannot_be_opened))
            return
        }
        if (openAppJob?.isActive == true || installJob?.isActive == true) return
        val preparation = AppManagerActionPreparation(R.string.manager_opening_app, app.displayName, app.packageName)
        // Set before the job starts, so the waiting dialog is up while the app opens.
        actionPreparation = preparation
        openAppJob = lifecycleScope.launch {
            AppManagerOpenInstalledApp(preparation, this@AppManagerActivity, app.packageName).run()
        }
    }

    private fun startInstall(app: AppManagerAppUiState) {
        // An app without an id cannot be installed, so the call returns silently.
        val appId = app.id ?: return
        val request = AppManagerInstallRequest.fromApp(app)
        // fromApp returns null when the entry cannot form a request, and the user is then told to
        // download again.
        if (request == null) {
            Toaster.show(getString(R.string.manager_the_apk_file_is_invalid_please_download_again))
            return
        }
        if (installJob?.isActive == true || openAppJob?.isActive == true) return
        // Set before the permission check, so both the prompt and the protected APK set cover this
        // app.
        activeInstallPromptAppId = appId
        // Without the install permission the prompt shows and the install waits for its return.
        if (!CorePermissionManager.canInstallPackages(this)) {
            pendingInstallRequest = request
            return
        }
        // Clears any request still held for another app.
        pendingInstallRequest = null
        val preparation = AppManagerActionPreparation(R.string.manager_preparing_installation, app.displayName)
        actionPreparation = preparation
        // For an automatic app, a missing APK is sent back to the backend installer.
        installJob = lifecycleScope.launch {
            AppManagerStartInstall(
                preparation = preparation,
                activity = this@AppManagerActivity,
                request = request,
                onMissingApk = { if (app.auto) backendAutoInstaller.retry(app) },
                appId = appId,
            ).run()
        }
    }

    private fun submitSystemInstall(request: AppManagerInstallRequest, installFile: File) {
        try {
            // Called on IO from installApkFile. Success and unconfirmed results both re-read the
            // installed state.
            SysApiAppHelper.installApp(
                applicationContext,
                installFile.absolutePath,
                object : SysApiAppHelper.InstallCallback {
                    override fun onSuccess() = onPackagesChanged()

                    override fun onFailure(error: String?) {
                        CoreLogger.w(TAG, "安装失败 appId=${request.appId} message=$error")
                        Toaster.show(error?.takeIf { it.isNotBlank() } ?: getString(R.string.manager_unable_to_open_apk_installer))
                    }

                    override fun onUnconfirmed(error: String?) = onPackagesChanged()
                }
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.e(TAG, "安装请求失败 appId=${request.appId}", error)
            Toaster.show(getString(R.string.manager_unable_to_open_apk_installer))
        }
    }

    /**
     * Checks the update channel for a new version of this app. A manual check says when it is the
     * latest or cannot run now.
     */
    private fun checkSelfUpdate(showPrompt: Boolean, manual: Boolean) {
        // started is false when the engine did not begin a check, and only a manual check then
        // tells the user.
        val started = CoreAppUpdateEngine.check(
            context = this,
            environment = BuildConfig.ENV,
            country = BuildConfig.COUNTRYCODE,
            allowCleartextHttp = resources.getBoolean(R.bool.app_manager_cleartext_traffic_permitted),
            showPrompt = showPrompt,
            checkNotifier = selfUpdateController.checkNotifier(onAvailable = {}),
            downloadNotifier = selfUpdateController.downloadNotifier(),
            onLatest = { if (manual) Toaster.show(getString(CoreR.string.core_common_update_latest)) },
            onFailure = { error ->
                CoreLogger.w(TAG, "自升级检查失败 message=${error.message}")
                if (manual) Toaster.show(failureText(error, R.string.manager_loading_failed))
            },
        )
        if (!started && manual) Toaster.show(getString(CoreR.string.core_update_checking))
    }

    private fun failureText(error: Throwable, fallbackRes: Int): String =
        error.requestFailureTextOrNull()?.resolve(this) ?: getString(fallbackRes)

    private companion object {
        const val TAG = "AppManagerActivity"
        // Bundle key that carries the waiting install request across recreation.
        const val KEY_INSTALL_REQUEST = "app_manager_install_request"
        const val KEY_AUTO_UPDATE = "app_manager_auto_update_enabled"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
