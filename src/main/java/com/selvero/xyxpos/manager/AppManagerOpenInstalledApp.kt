/*
 * Opens an installed app once the activity's action preparation signals `drawn`, and looks up the
 * launch intent off the main thread. Whatever the outcome, `finishOpen` releases the preparation
 * and the open job. The pending install queue is drained unless the app was actually started.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.manager.bean.AppManagerActionPreparation
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Waits until the action preparation has been drawn, then launches the installed app; the pending install queue resumes unless the app was started. */
internal class AppManagerOpenInstalledApp(
    private val preparation: AppManagerActionPreparation,
    private val activity: AppManagerActivity,
    private val packageNameValue: String
) {
    suspend fun run() {
        // This flag is cleared only after `startActivity` succeeds, so a missing entry, an error
        // or a cancellation all resume the install queue.
        var drainQueue = true
        try {
            preparation.drawn.await()
            val launchIntent = withContext(Dispatchers.IO) {
                activity.appLaunchIntent(packageNameValue)
            }
            if (launchIntent == null) {
                Toaster.show(activity.getString(R.string.manager_application_startup_entry_not_found))
            } else {
                activity.startActivity(launchIntent)
                drainQueue = false
            }
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends as cancelled; the `finally`
            // block runs anyway.
            throw throwable
        } catch (error: Exception) {
            CoreLogger.e("AppManagerRepository", "打开应用失败 package=$packageNameValue", error)
            Toaster.show(activity.getString(R.string.manager_can_t_open_app))
        } finally {
            finishOpen(drainQueue)
        }
    }

    private fun finishOpen(drainQueue: Boolean) {
        preparation.drawn.cancel()
        // The identity check keeps a newer preparation, set by a later action, from being cleared.
        if (activity.actionPreparation === preparation) {
            activity.actionPreparation = null
        }
        activity.openAppJob = null
        if (drainQueue) {
            activity.processPendingInstallQueue(
                apps = activity.uiState.apps,
                downloadProgress = activity.uiState.downloadProgress
            )
        }
    }
}
