/*
 * Checks Android permission state and opens the matching system settings screens, with every check
 * and screen opener available as a static call. Runtime requests go to XXPermissions after
 * CorePermissionRequestPolicy may swap storage names for READ_MEDIA_* ones. In that case the
 * callback re-checks each originally requested name, so the CorePermissionRequestCallback only
 * ever sees the names the caller asked for. Special grants such as unknown-source installs,
 * write-settings and all-files access are checked first, and a settings screen opens only if the
 * grant is missing. Every settings screen is opened through startActivitySafely, which returns
 * false instead of throwing.
 */
package com.selvero.xyxpos.core.permission

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

object CorePermissionManager {
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun areGranted(context: Context, permissions: Collection<String>): Boolean {
        // 统一检查一组权限是否全部授予，空集合视为已授予。
        return permissions.all { isGranted(context, it) }
    }

    @JvmStatic
    fun canConnectBluetooth(context: Context): Boolean {
        // Android 12 以前没有 BLUETOOTH_CONNECT 运行时权限，直接视为可连接。
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @JvmStatic
    fun canPostNotifications(context: Context): Boolean {
        // Android 13 起需要 POST_NOTIFICATIONS 运行时权限；所有版本都还要确认系统通知开关。
        val runtimeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            isGranted(context, Manifest.permission.POST_NOTIFICATIONS)
        return runtimeGranted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    @JvmStatic
    fun requestRuntimePermissions(
        activity: Activity,
        permissions: Collection<String>,
        callback: CorePermissionRequestCallback?
    ) {
        // 按标准 Manifest 权限名申请；Android 13 以下且 targetSdk >= 33 时，存储权限会转换为权限库的 READ_MEDIA_* 请求。
        val requested = permissions.distinct()
        // Nothing to ask for: success is reported with an empty list and allGranted true without
        // calling the library, so callers need no empty-input branch.
        if (requested.isEmpty()) {
            callback?.onGranted(emptyList(), true)
            return
        }
        // The returned list differs from requested only when the policy replaced storage names.
        // For example, on API 32 with targetSdk 33, [READ_EXTERNAL_STORAGE, CAMERA] becomes
        // [CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO].
        val libraryRequested = CorePermissionRequestPolicy.libraryPermissions(
            permissions = requested,
            sdkInt = Build.VERSION.SDK_INT,
            targetSdk = activity.applicationInfo.targetSdkVersion
        )
        // When the list was rewritten, the library's callback lists hold media names, so both
        // handlers below ignore them and query isGranted for each original name instead.
        val normalizeExternalStorage = libraryRequested != requested
        XXPermissions.with(activity)
            .permission(libraryRequested)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // 将 Android 13 以下的库层媒体权限折叠回业务权限，调用方仍只收到标准 Manifest 权限。
                    if (normalizeExternalStorage) {
                        // Here allGranted comes from this re-check and is true only when every
                        // requested name is now granted, e.g. 2 of 2 gives true and 1 of 2 gives
                        // false.
                        val grantedPermissions = requested.filter { isGranted(activity, it) }
                        callback?.onGranted(grantedPermissions, grantedPermissions.size == requested.size)
                    } else {
                        callback?.onGranted(permissions.toList(), allGranted)
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (normalizeExternalStorage) {
                        // Denial is forwarded only if some original name is still not granted; if
                        // the re-check finds all granted, the caller gets no onDenied at all.
                        val deniedPermissions = requested.filter { !isGranted(activity, it) }
                        if (deniedPermissions.isNotEmpty()) {
                            callback?.onDenied(deniedPermissions, doNotAskAgain)
                        }
                    } else {
                        callback?.onDenied(permissions.toList(), doNotAskAgain)
                    }
                }
            })
    }

    @JvmStatic
    fun openRuntimePermissionSettings(activity: Activity, permissions: Collection<String>) {
        // 交给权限库打开对应的权限设置页。
        XXPermissions.startPermissionActivity(activity, permissions.distinct())
    }

    @JvmStatic
    fun canInstallPackages(context: Context): Boolean {
        // INSTALL_PACKAGES 仅系统/特权应用可获得；普通应用判断“未知来源安装”授权。
        if (isGranted(context, Manifest.permission.INSTALL_PACKAGES)) return true
        // From API 26 the unknown-source grant is per app and read from PackageManager. Earlier it
        // is the global INSTALL_NON_MARKET_APPS secure setting, where 1 means allowed and a
        // missing value counts as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.packageManager.canRequestPackageInstalls()
        }
        return Settings.Secure.getInt(
            context.contentResolver,
            Settings.Secure.INSTALL_NON_MARKET_APPS,
            0
        ) == 1
    }

    @JvmStatic
    fun openInstallPackageSettings(context: Context): Boolean {
        // Returns true without opening anything when installs are already allowed. Otherwise the
        // result only says whether a settings screen started, not whether the user granted
        // anything.
        if (canInstallPackages(context)) return true
        return startActivitySafely(context, installPackageSettingsIntent(context))
    }

    @JvmStatic
    fun installPackageSettingsIntent(context: Context): Intent {
        // API 26+ opens this app's own unknown-sources page through a package: URI; older versions
        // fall back to the general security settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                "package:${context.packageName}".toUri()
            )
        }
        return Intent(Settings.ACTION_SECURITY_SETTINGS)
    }

    @JvmStatic
    fun canWriteSettings(context: Context): Boolean {
        if (Settings.System.canWrite(context)) return true
        return false
    }

    @JvmStatic
    fun openWriteSettings(context: Context): Boolean {
        if (canWriteSettings(context)) return true
        return startActivitySafely(
            context,
            Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                "package:${context.packageName}".toUri()
            )
        )
    }

    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean {
        if (Settings.canDrawOverlays(context)) return true
        return false
    }

    @JvmStatic
    fun canManageAllFiles(): Boolean {
        // Below API 30 the all-files grant does not exist and this reports true; the public-file
        // checks below branch on the version themselves before relying on it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            Environment.isExternalStorageManager()
    }

    @JvmStatic
    fun canAccessPublicFiles(context: Context): Boolean {
        // On API 30+ public file access is judged only by all-files access. Earlier, every
        // permission from CorePermissionDefaults must be granted, and an empty list counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return canManageAllFiles()
        }
        return areGranted(context, CorePermissionDefaults.getPublicFileReadWritePermissions())
    }

    @JvmStatic
    fun canReadPublicFiles(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return canManageAllFiles()
        }
        // Below API 30, reading needs only READ_EXTERNAL_STORAGE, unlike canAccessPublicFiles,
        // which requires the whole read/write list.
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @JvmStatic
    fun allFilesAccessSettingsIntent(context: Context): Intent {
        // Android 11+ 的“所有文件访问”是特殊权限，需在系统设置页授予，不走运行时权限弹窗。
        return Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            "package:${context.packageName}".toUri()
        )
    }

    @JvmStatic
    fun canAccessNotificationPolicy(context: Context): Boolean {
        // The as? cast and the == true comparison turn a missing NotificationManager into false
        // instead of an exception.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        return manager?.isNotificationPolicyAccessGranted == true
    }

    @JvmStatic
    fun openNotificationPolicySettings(context: Context): Boolean {
        return startActivitySafely(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
    }

    @JvmStatic
    fun requestRuntimePermissionsForResult(
        activity: Activity,
        permissions: Collection<String>,
        requestCode: Int
    ) {
        // Bypasses XXPermissions: results arrive in the Activity's onRequestPermissionsResult
        // under requestCode, and no CorePermissionRequestCallback is involved.
        activity.requestPermissions(permissions.distinct().toTypedArray(), requestCode)
    }

    @JvmStatic
    fun openManageAllFilesSettings(context: Context): Boolean {
        if (canManageAllFiles()) return true
        // 先打开本应用的设置页，失败时回退到所有应用的列表页。
        if (startActivitySafely(context, allFilesAccessSettingsIntent(context))) return true
        return startActivitySafely(context, Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
    }

    @JvmStatic
    fun openApplicationDetailsSettings(context: Context): Boolean {
        return startActivitySafely(context, applicationDetailsSettingsIntent(context))
    }

    @JvmStatic
    fun applicationDetailsSettingsIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "package:${context.packageName}".toUri()
        )
    }

    @JvmStatic
    fun startActivitySafely(context: Context, intent: Intent): Boolean {
        // Copies the intent so that adding NEW_TASK leaves the caller's Intent untouched. A
        // non-Activity context has no task to launch into, so it needs that flag.
        val safeIntent = Intent(intent)
        if (context !is Activity) {
            safeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any exception from startActivity, such as no matching activity, becomes false; true
        // means only that the launch call returned.
        return runCatching {
            context.startActivity(safeIntent)
            true
        }.getOrDefault(false)
    }

    @JvmStatic
    fun hasMediaProjectionAuthorization(resultCode: Int, resultData: Intent?): Boolean {
        // 用户同意 MediaProjection 授权时返回 RESULT_OK 且附带结果 Intent。
        return resultCode == Activity.RESULT_OK && resultData != null
    }
}
