/*
 * Routes the update library's check and download notifiers into Compose state instead of dialogs.
 * The check notifier's create shows the update and sets confirm, which requests the download, and
 * dismiss, which cancels. The download notifier's create shows a DOWNLOADING state and returns a
 * DownloadProgressCallback holding this controller. After dispose, a new check cancels itself,
 * download state stays hidden, and both actions become no-ops.
 */
package com.selvero.xyxpos.manager

import android.app.Activity
import android.app.Dialog
import androidx.compose.runtime.mutableStateOf
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdatePhase
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdateUiState
import com.selvero.xyxpos.update.base.CheckNotifier
import com.selvero.xyxpos.update.base.DownloadCallback
import com.selvero.xyxpos.update.base.DownloadNotifier
import com.selvero.xyxpos.update.model.Update

class AppManagerSelfUpdateController {

    /**
     * Compose state, so readers recompose when it changes; null shows nothing.
     */
    private val stateHolder = mutableStateOf<AppManagerSelfUpdateUiState?>(null)

    private var active = true
    private var confirmAction: () -> Unit = {}
    private var dismissAction: () -> Unit = {}

    val state: AppManagerSelfUpdateUiState?
        get() = stateHolder.value

    fun confirm() {
        confirmAction()
    }

    /**
     * Does nothing when state is null or canDismiss is false or null.
     */
    fun dismiss() {
        if (state?.canDismiss == true) {
            dismissAction()
        }
    }

    fun dispose() {
        active = false
        setState(null)
        confirmAction = {}
        dismissAction = {}
    }

    fun checkNotifier(
        onAvailable: () -> Unit,
    ): CheckNotifier = object : CheckNotifier() {
        // Returns null on every path; the prompt appears through state instead.
        override fun create(activity: Activity): Dialog? {
            if (!active) {
                sendUserCancel()
                return null
            }
            onAvailable()
            setState(update.toState())
            // Sets itself back to a no-op before sending, so a second confirm sends nothing.
            confirmAction = {
                setState(null)
                confirmAction = {}
                sendDownloadRequest()
            }
            dismissAction = {
                setState(null)
                sendUserCancel()
            }
            return null
        }
    }

    fun downloadNotifier(): DownloadNotifier = object : DownloadNotifier() {
        override fun create(update: Update, activity: Activity): DownloadCallback {
            val downloadingState = update.toState().copy(phase = AppManagerSelfUpdatePhase.DOWNLOADING)
            showState(downloadingState)
            // When inactive, nothing was shown and the actions are not rebound, but a callback is
            // still returned.
            if (!active) return DownloadProgressCallback(activity, downloadingState, this@AppManagerSelfUpdateController)
            confirmAction = {
                setState(null)
                confirmAction = {}
                restartDownload()
            }
            dismissAction = {
                setState(null)
            }
            return DownloadProgressCallback(activity, downloadingState, this@AppManagerSelfUpdateController)
        }
    }

    private fun showState(state: AppManagerSelfUpdateUiState?) {
        if (active) setState(state)
    }

    internal fun setState(state: AppManagerSelfUpdateUiState?) {
        stateHolder.value = state
    }

    private fun Update.toState() = AppManagerSelfUpdateUiState(
        version = versionName.orEmpty(),
        notes = updateContent.orEmpty(),
        forced = isForced,
    )
}
