/*
 * Opens the DMS app's permission screen with an explicit component intent and reports whether the
 * launch went through; a failed launch is logged and shown as an error notice instead of crashing.
 */
package com.selvero.xyxpos.core.dms

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R

object CoreDmsNavigation {

    const val HOME_ACTIVITY =
        "com.selvero.xyxpos.dms.ui.DMSPermissionActivity"

    @JvmStatic
    fun homeIntent(): Intent {

        return Intent().apply {

            component = ComponentName(
                CoreDmsStartupManager.DMS_PACKAGE_NAME,
                HOME_ACTIVITY
            )
        }
    }

    @JvmStatic
    fun openHome(
        context: Context
    ): Boolean {

        val intent = homeIntent()

        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {

            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }

        // startActivity throws, for example ActivityNotFoundException, when DMS or this activity
        // is not installed; that becomes a false return.
        return try {

            context.startActivity(intent)

            true

        } catch (e: RuntimeException) {

            CoreLogger.e(
                "CoreDmsNavigation",
                "打开 DMS 首页失败 intent=$intent",
                e
            )

            CoreProminentNoticeManager.showError(
                context.getString(
                    R.string.core_dms_open_failed
                )
            )

            false
        }
    }
}
