/*
 * Scans the packages installed on the device and turns each non-system one into an
 * AppManagerAppUiState. read lists packages with the API that fits the SDK level, filters out
 * system apps and converts the rest through toUiState. It sorts the result by label under the
 * default locale, then by package name. A package whose conversion throws is logged and left out,
 * so one bad package does not fail the scan. Only local fields are filled, and server-side fields
 * stay empty or zero with a null id.
 */
package com.selvero.xyxpos.manager.data

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.format.Formatter

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

import java.io.File
import java.text.Collator
import java.util.Date

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AppManagerInstalledAppsReader(
    context: Context,
) {
    private val appContext = context.applicationContext

    suspend fun read(): List<AppManagerAppUiState> {
        val packageManager = appContext.packageManager
        // API 33 and later take the PackageInfoFlags overload, and flags 0 requests no optional
        // package details on either path.
        val packageInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledPackages(0)
        }
        val apps = packageInfos.mapNotNull { packageInfo ->
            currentCoroutineContext().ensureActive()
            val appInfo = packageInfo.applicationInfo ?: return@mapNotNull null
            // Either flag excludes the package, so a preinstalled app that has received an update
            // is also dropped.
            val isSystemApp =
                (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            if (isSystemApp) {
                return@mapNotNull null
            }
            // The exception is caught per package, so the scan continues and that package is
            // simply missing from the list.
            try {
                packageInfo.toUiState(packageManager, appInfo)
            } catch (exception: Exception) {
                CoreLogger.e(
                    TAG,
                    "读取本机应用资料失败 package=${packageInfo.packageName} info=$packageInfo",
                    exception,
                )
                null
            }
        }
        // Collator orders labels by the default locale's language rules instead of raw char codes.
        // Equal labels fall back to the package name, so two apps labelled "Notes" come out with
        // "com.a" before "com.b".
        val collator = Collator.getInstance()
        return apps.sortedWith(
            Comparator { first, second ->
                val nameCompare = collator.compare(first.name, second.name)
                if (nameCompare != 0) nameCompare else first.packageName.compareTo(second.packageName)
            },
        ).also { sortedApps ->
            CoreLogger.i(TAG, "本机应用扫描完成 packages=${packageInfos.size} userApps=${sortedApps.size}")
        }
    }

    private fun PackageInfo.toUiState(
        packageManager: PackageManager,
        applicationInfo: ApplicationInfo,
    ): AppManagerAppUiState {
        val isCurrentApp = packageName == appContext.packageName
        // A blank label falls back to the package name, so the name sort never sees an empty
        // string.
        val label = packageManager.getApplicationLabel(applicationInfo).toString().ifBlank { packageName }
        // longVersionCode exists from API 28; older versions only have the int versionCode, which
        // is widened here.
        val versionCodeValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
        // An icon id of 0 means no icon resource and gives an empty string. Otherwise the URI
        // names the package's resource id, and its lastUpdateTime query makes the URI change each
        // time the package is updated.
        val iconUri = applicationInfo.takeIf { it.icon != 0 }?.let {
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(packageName)
                .appendPath(applicationInfo.icon.toString())
                .appendQueryParameter("lastUpdateTime", lastUpdateTime.toString())
                .build()
                .toString()
        }.orEmpty()
        // Sums the base APK and all split APKs, and distinct keeps a repeated path from being
        // counted twice. For example, a 10 MB base with two 2 MB splits gives 14 MB. File.length
        // returns 0 for a file that cannot be read.
        val apkSizeBytes = listOfNotNull(applicationInfo.sourceDir)
            .plus(applicationInfo.splitSourceDirs.orEmpty().toList())
            .distinct()
            .sumOf { path -> File(path).length() }
        // The formatted size goes in size and the icon URI in localIconUri. This app is never
        // uninstallable or openable here, only checked for updates. Other apps are openable only
        // when enabled and having a launch intent.
        return AppManagerAppUiState(
            id = null,
            typeId = 0L,
            distributionProduct = "",
            distributionScope = "",
            name = label,
            size = Formatter.formatFileSize(appContext, apkSizeBytes),
            introduction = "",
            platform = "Android",
            apk = "",
            developer = "",
            packageName = packageName,
            appVersion = versionName.orEmpty(),
            revision = 0L,
            remark = "",
            statusDesc = "",
            resources = emptyList(),
            typeDesc = "",
            logo = "",
            versionCode = versionCodeValue,
            installedVersionCode = versionCodeValue,
            installedVersionName = versionName.orEmpty(),
            installedDateText = CoreDateTimeFormatter.format(Date(firstInstallTime), "yyyy-MM-dd"),
            localIconUri = iconUri,
            canOpen = !isCurrentApp && applicationInfo.enabled &&
                packageManager.getLaunchIntentForPackage(packageName) != null,
            canUninstall = !isCurrentApp,
            canCheckUpdate = isCurrentApp,
        )
    }

    private companion object {
        const val TAG = "AppManagerInstalledApps"
    }
}
