/*
 * Asks the separately installed DMS app to start in the background by sending it an explicit
 * broadcast. requestStart first checks through PackageManager that the DMS package exists, then
 * aims the START_DMS action at that app's startup receiver. It returns true when the broadcast was
 * handed to the system without an exception and false in every other case.
 */
package com.selvero.xyxpos.core.dms

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

object CoreDmsStartupManager {

    // ---------- DMS包名 ----------

    const val DMS_PACKAGE_NAME =
        "com.selvero.xyxpos.dms"

    // ---------- 启动广播 ----------

    const val ACTION_START_DMS =
        "com.selvero.xyxpos.dms.action.START_DMS"

    // ---------- Receiver ----------

    const val DMS_START_RECEIVER_CLASS =
        "com.selvero.xyxpos.dms.receiver.DmsStartupReceiver"

    // ---------- 权限 ----------

    const val START_DMS_PERMISSION =
        "com.selvero.xyxpos.dms.permission.START_DMS"

    private const val TAG =
        "CoreDmsStartup"


    /**
     * 请求启动 DMS
     */
    @JvmStatic
    fun requestStart(context: Context): Boolean {

        // Both the package lookup and the broadcast go through the application context, whatever
        // kind of context the caller passes in.
        val appContext = context.applicationContext

        // DMS是否安装
        if (!isDmsInstalled(appContext)) {

            Log.w(
                TAG,
                "DMS未安装，跳过后台启动请求"
            )

            return false
        }

        val intent = Intent(
            ACTION_START_DMS
        ).apply {

            // Setting the component makes the broadcast explicit, so it is delivered only to
            // DmsStartupReceiver in the DMS package.
            component =
                ComponentName(
                    DMS_PACKAGE_NAME,
                    DMS_START_RECEIVER_CLASS
                )

            // Without this flag the system does not deliver broadcasts to a package in the stopped
            // state, such as one never launched since install.
            addFlags(
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            )
        }

        // True means only that the broadcast was sent, not that DMS actually started.
        return try {

            appContext.sendBroadcast(
                intent
            )

            true

        } catch (throwable: Throwable) {

            Log.e(
                TAG,
                "DMS后台启动请求发送失败: ${throwable.message}",
                throwable
            )

            false
        }
    }


    /**
     * 检查DMS是否安装
     */
    private fun isDmsInstalled(
        context: Context
    ): Boolean {

        return try {

            // getApplicationInfo throws NameNotFoundException when the package is absent, the only
            // case mapped to false here; the returned info itself is discarded.
            context.packageManager.getApplicationInfo(
                DMS_PACKAGE_NAME,
                PackageManager.GET_META_DATA
            )

            true

        } catch (ignored: PackageManager.NameNotFoundException) {

            false
        }
    }
}
