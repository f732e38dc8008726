/*
 * Loads the app-manager catalogue and per-app details from the network, then overwrites each app's
 * version, install date and button flags with what this device's PackageManager reports. Every
 * public method is a suspend function: network calls block on Dispatchers.IO, JSON parsing and
 * tree building run on Dispatchers.Default, and PackageManager lookups go back to IO. Parsed JSON
 * goes to the category tree manager, and each resulting app passes through withLocalInstallState.
 * The installed-app listing is a separate path that reads only the device through
 * AppManagerInstalledAppsReader.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerCatalogUiState
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 功能：应用管理数据仓库。
 * - 通过真实接口解析分类分组与应用列表。
 * - 版本号、安装时间、可打开/可删除状态来自设备本地真实安装状态，不信任接口数据。
 * - 支持读取当前设备已安装应用列表。
 * - 根据包名刷新本机真实安装状态。
 */
class AppManagerRepository(
    context: Context,
    private val apiService: AppManagerApiService = CoreNetwork.createService(
        AppManagerApiService::class.java,
        CoreNetwork.currentBaseUrl()
    ),
    categoryTreeManager: AppManagerCategoryTreeManager? = null
) {

    /**
     * The application context is held, not the caller's context, so a long-lived repository does
     * not keep an Activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * When no manager is injected, the default one turns a category level number into a label
     * through the manager_category_format string resource.
     */
    private val categoryTreeManager: AppManagerCategoryTreeManager =
        categoryTreeManager ?: AppManagerCategoryTreeManager { level ->
            appContext.getString(R.string.manager_category_format, level)
        }
    private val packageManager = appContext.packageManager
    private val installedAppsReader = AppManagerInstalledAppsReader(appContext)

    init {
        logInfo("Repository 已创建 package=${appContext.packageName}")
    }

    /**
     * 目标：读取当前设备已安装应用列表，不访问应用管理接口数据。
     */
    suspend fun fetchInstalledApps(): List<AppManagerAppUiState> = withContext(Dispatchers.IO) {
        installedAppsReader.read()
    }

    /**
     * 目标：获取应用管理页页签、分组和应用列表。
     * 处理方式：拉取应用列表接口并解析分类树，再用本机真实安装状态补齐每个应用。
     */
    suspend fun fetchCatalog(): AppManagerCatalogUiState {
        logInfo("fetchCatalog 使用真实接口")
        val responseBody = withContext(Dispatchers.IO) {
            // blockingGet holds this IO thread until the response arrives, and the body is read
            // fully into one string.
            apiService.fetchAppList().blockingGet().string()
        }
        logInfo("真实应用列表接口返回 bodyLength=${responseBody.length}")
        val catalog = withContext(Dispatchers.Default) {
            val parsedResponse = CoreResponseBodyParser.requireSuccess(responseBody)
            // Tree building uses only the envelope's body, so it runs after requireSuccess has
            // returned.
            categoryTreeManager.adaptTree(extractTreeArray(parsedResponse.body))
        }
        val apps = withContext(Dispatchers.IO) {
            // Each app costs one or more PackageManager queries, which is why this mapping runs on
            // IO and not on Default.
            catalog.apps.map(::withLocalInstallState)
        }
        logInfo("真实应用列表解析完成 categories=${catalog.categories.size} apps=${apps.size}")
        // Categories are kept from the parsed tree, and only the apps list is replaced with the
        // device-enriched copies.
        return catalog.copy(apps = apps)
    }

    /**
     * 目标：点击应用卡片后刷新一次该应用详情。
     * 最终效果：请求该应用的详情接口，校验返回身份后补齐本机真实安装状态。
     */
    suspend fun fetchAppDetail(app: AppManagerAppUiState): AppManagerAppUiState {
        val detailAppId = app.id
        if (detailAppId == null) {
            // 没有云端主键，无法请求详情；直接返回当前数据。
            return app
        }
        logInfo("fetchAppDetail 使用真实接口 appId=${app.id}")
        val responseBody = withContext(Dispatchers.IO) {
            apiService.fetchAppDetail(detailAppId).blockingGet().string()
        }
        logInfo("真实应用详情接口返回 appId=${app.id} bodyLength=${responseBody.length}")
        val detail = withContext(Dispatchers.Default) {
            val parsedResponse = CoreResponseBodyParser.requireSuccess(responseBody)
            // The incoming app is passed as fallback, and a response with no data object is parsed
            // as an empty JSONObject.
            categoryTreeManager.adaptDetail(
                data = parsedResponse.body.getJSONObject("data") ?: JSONObject(),
                fallback = app
            )
        }
        // A mismatch in either the cloud id or the package name throws IllegalStateException, so
        // the caller gets an exception instead of another app's details.
        check(detail.id == detailAppId && detail.packageName == app.packageName) {
            "应用详情身份不匹配 appId=$detailAppId expectedPackage=${app.packageName} " +
                "actualId=${detail.id} actualPackage=${detail.packageName}"
        }
        return withContext(Dispatchers.IO) { withLocalInstallState(detail) }
    }

    /**
     * 目标：用本机真实安装状态刷新传入的应用列表。
     */
    suspend fun refreshLocalStates(apps: List<AppManagerAppUiState>): List<AppManagerAppUiState> =
        withContext(Dispatchers.IO) {
            // The list order is kept; every item is re-resolved against the device on each call,
            // and no result is cached.
            apps.map { withLocalInstallState(it) }
        }

    // ======================================================================
    // 区域：真实接口数据拼装
    // ======================================================================

    /**
     * 目标：兼容应用管理接口返回数组、单对象或常见 rows/records/list 包裹结构，统一交给树管理器处理。
     */
    private fun extractTreeArray(json: JSONObject): JSONArray {
        val data = json.get("data")
        // Worked cases: {"data":[a,b]} returns [a,b]; {"data":{x}} returns [x]; {"rows":[a]} with
        // no data returns [a]; with none of these keys an empty array is returned. When data is
        // missing or is neither an array nor an object, rows, records and list are tried in that
        // order.
        return when (data) {
            is JSONArray -> data
            is JSONObject -> JSONArray().apply { add(data) }
            else -> json.getJSONArray("rows")
                ?: json.getJSONArray("records")
                ?: json.getJSONArray("list")
                ?: JSONArray()
        }
    }

    private fun logInfo(message: String) {
        CoreLogger.i(TAG, message)
    }

    // ======================================================================
    // 区域：应用安装状态补齐
    // ======================================================================

    /**
     * 目标：用设备上真实安装态覆盖接口里的版本、安装日期和按钮状态字段。
     * 包名为空或本机未安装时清空版本与安装日期。
     */
    private fun withLocalInstallState(app: AppManagerAppUiState): AppManagerAppUiState {
        val packageName = app.packageName
        // Only version and install date are cleared; canOpen, canUninstall and canCheckUpdate keep
        // their incoming values.
        if (packageName.isBlank()) {
            return app.copy(
                installedVersionCode = null,
                installedVersionName = "",
                installedDateText = ""
            )
        }
        // A null result means the lookup failed, and it is treated as not installed.
        val installedInfo = resolveInstalledInfo(packageName)
        // When the package is not on this device, version and install date are cleared and it can be
        // neither opened nor uninstalled.
        if (installedInfo == null) {
            return app.copy(
                installedVersionCode = null,
                installedVersionName = "",
                installedDateText = "",
                canOpen = false,
                canUninstall = false
            )
        }
        // 本机安装日期格式化为中文年月日。
        val installedDateDisplay = CoreDateTimeFormatter.format(
            date = Date(installedInfo.firstInstallTime),
            pattern = "yyyy 年 MM 月 dd 日",
            locale = Locale.CHINA
        )
        // canCheckUpdate (this app itself) is only recomputed when the package is installed locally.
        return app.copy(
            installedVersionCode = installedInfo.versionCode,
            installedVersionName = installedInfo.versionName,
            installedDateText = installedDateDisplay,
            canOpen = installedInfo.canOpen,
            canUninstall = installedInfo.canUninstall,
            canCheckUpdate = packageName == appContext.packageName
        )
    }

    private fun resolveInstalledInfo(packageName: String): InstalledAppInfo? {
        // Any exception from the lookup, including the package-not-found case, is collapsed into
        // null.
        val packageInfo = runCatching {
            getCompatPackageInfo(packageManager, packageName)
        }.getOrNull() ?: return null
        // This app itself can be neither opened nor uninstalled from the list, so both flags are
        // forced to false for it.
        val isSelf = packageName == appContext.packageName
        return InstalledAppInfo(
            versionCode = packageInfo.compatVersionCode(),
            versionName = packageInfo.versionName.orEmpty(),
            firstInstallTime = packageInfo.firstInstallTime,
            canOpen = !isSelf && packageManager.getLaunchIntentForPackage(packageName) != null,
            // 系统应用及其更新版本不可删除
            canUninstall = !isSelf && packageInfo.applicationInfo?.let {
                (it.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
            } == true
        )
    }

    /**
     * On API 33 and later the PackageInfoFlags overload is required; in both branches flags 0
     * request only the basic package fields, which include the version and install time.
     */
    private fun getCompatPackageInfo(manager: PackageManager, packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            manager.getPackageInfo(packageName, 0)
        }
    }

    /**
     * From API 28 longVersionCode is used, which also carries the major version; older devices
     * widen the int versionCode.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.compatVersionCode(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            versionCode.toLong()
        }
    }

    private companion object {
        const val TAG = "AppManagerRepository"
    }

    /**
     * A device-side snapshot of one package, built only when the lookup succeeds; a package
     * without a launcher intent gets canOpen false.
     */
    private data class InstalledAppInfo(
        val versionCode: Long,
        val versionName: String,
        val firstInstallTime: Long,
        val canOpen: Boolean,
        val canUninstall: Boolean
    )
}
