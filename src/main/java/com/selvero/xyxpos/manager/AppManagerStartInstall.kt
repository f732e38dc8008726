/*
 * Installs a downloaded APK once the activity's action preparation signals `drawn`. If the
 * completed file is missing, it shows a toast and runs `onMissingApk`. On every exit it releases
 * the preparation and the install job, and it clears the active install prompt unless the install
 * went ahead.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerActionPreparation
import com.selvero.xyxpos.manager.bean.AppManagerInstallRequest
import com.hjq.toast.Toaster

/** Waits until the action preparation has been drawn, then installs the completed APK. */
internal class AppManagerStartInstall(
    private val preparation: AppManagerActionPreparation,
    private val activity: AppManagerActivity,
    private val request: AppManagerInstallRequest,
    private val onMissingApk: (() -> Unit)?,
    private val appId: Long
) {
    suspend fun run() {
        // The flag becomes false only when `installApkFile` reports true. A missing file, a false
        // result or an exception leaves it true, and the prompt id is then cleared below.
        var clearPrompt = true
        try {
            preparation.drawn.await()
            val installFile = activity.downloadCoordinator.completedApkFile(request)
            if (installFile != null) {
                val installed = activity.installApkFile(
                    request = request,
                    installFile = installFile
                )
                clearPrompt = !installed
                // Returning here still runs the `finally` block, using the value just set.
                return
            }
            Toaster.show(
                activity.getString(R.string.manager_the_apk_file_is_invalid_please_download_again)
            )
            onMissingApk?.invoke()
        } finally {
            preparation.drawn.cancel()
            if (activity.actionPreparation === preparation) {
                activity.actionPreparation = null
            }
            activity.installJob = null
            // The prompt id is cleared only while it still names this app, so a prompt opened for
            // another app is left in place.
            if (clearPrompt && activity.activeInstallPromptAppId == appId) {
                activity.activeInstallPromptAppId = null
            }
        }
    }
}
