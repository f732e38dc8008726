/*
 * Turns the update engine's download callbacks into self-update dialog states for the controller.
 * Start re-posts the initial state, progress adds a percent and size label, an error marks the
 * state failed with a message, and completion posts null. Every path goes through post.
 */
package com.selvero.xyxpos.manager

import android.app.Activity
import android.text.format.Formatter
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdatePhase
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdateUiState
import com.selvero.xyxpos.manager.component.normalizeAppManagerApkSize
import com.selvero.xyxpos.update.base.DownloadCallback
import java.io.File

/**
 * 自升级下载进度回调。
 *
 * 把下载进度、完成和失败写回自升级弹窗状态；回调可能来自下载线程，状态统一切回主线程更新。
 */
internal class DownloadProgressCallback(
    private val activity: Activity,
    private val state: AppManagerSelfUpdateUiState,
    private val controller: AppManagerSelfUpdateController,
) : DownloadCallback {

    override fun onDownloadStart() {
        post(state)
    }

    override fun onDownloadProgress(current: Long, total: Long) {
        // An unknown total shows no percent and only the downloaded size.
        val percent = if (total > 0L) ((current * 100L) / total).toInt().coerceIn(0, 100) else null
        val downloaded = sizeText(current)
        val sizeText = if (total > 0L) {
            activity.getString(R.string.manager_download_size_format, downloaded, sizeText(total))
        } else {
            downloaded
        }
        post(state.copy(percent = percent, sizeText = sizeText))
    }

    override fun onDownloadComplete(file: File) {
        // Verification and install follow in the update engine; the dialog closes here.
        post(null)
    }

    override fun onDownloadError(t: Throwable) {
        val failureText = t.requestFailureTextOrNull()?.resolve(activity)
            ?: activity.getString(R.string.manager_apk_download_failed)
        // Each copy starts from the state given at construction, not from the last one posted, so
        // a failure keeps that state's percent and size text.
        post(state.copy(phase = AppManagerSelfUpdatePhase.FAILED, failureText = failureText))
    }

    /**
     * Negative byte counts are formatted as zero.
     */
    private fun sizeText(bytes: Long): String =
        normalizeAppManagerApkSize(Formatter.formatShortFileSize(activity, bytes.coerceAtLeast(0L)))

    private fun post(next: AppManagerSelfUpdateUiState?) {
        activity.runOnUiThread {
            // A finished activity has disposed the controller, so nothing is shown any more.
            if (!activity.isFinishing && !activity.isDestroyed) controller.setState(next)
        }
    }
}
