/*
 * Runs one app update at a time. check() sets a process-wide guard, wires an UpdateBuilder with
 * the routed check and download workers, parser, version checker, file creator, file checker and
 * install strategy, and then starts the check. The checking flag, the count of active downloads
 * and the count of unfinished no-prompt runs are merged by publishBusy into workInProgress, so
 * each callback that ends a phase clears its own marker and republishes. When keepInstalledApk is
 * set, phases are reported to CoreAppUpdateProgress and the finished package goes to
 * CoreAppUpdateInstallCoordinator instead of the default installer.
 */
package com.selvero.xyxpos.core.update

import android.content.Context

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.update.UpdateBuilder
import com.selvero.xyxpos.update.base.CheckCallback
import com.selvero.xyxpos.update.base.CheckNotifier
import com.selvero.xyxpos.update.base.DownloadCallback
import com.selvero.xyxpos.update.base.DownloadNotifier
import com.selvero.xyxpos.update.base.UpdateStrategy
import com.selvero.xyxpos.update.impl.DefaultInstallStrategy
import com.selvero.xyxpos.update.model.Update

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 统一编排主控路由检查、自有下载、校验和安装。 */
object CoreAppUpdateEngine {

    private const val TAG = "CoreAppUpdate"

    /**
     * Set when a check starts and cleared by every terminal check callback or by the catch block;
     * hasUpdate clears it even though a download may follow.
     */
    private val checking = AtomicBoolean(false)
    /**
     * Counts download callback objects that have started and not yet completed or failed.
     */
    private val activeDownloads = AtomicInteger(0)
    /**
     * Counts showPrompt=false runs that have not yet reached install, no update, error, cancel or
     * ignore.
     */
    private val automaticWork = AtomicInteger(0)
    private val busy = MutableStateFlow(false)

    val workInProgress: StateFlow<Boolean> = busy.asStateFlow()

    /** 自动检查和手动检查共用互斥；下载期间拒绝新检查。 */
    fun check(
        context: Context,
        environment: String,
        country: String,
        allowCleartextHttp: Boolean,
        showPrompt: Boolean,
        checkNotifier: CheckNotifier? = null,
        downloadNotifier: DownloadNotifier? = null,
        onChecking: () -> Unit = {},
        onLatest: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        source: CoreAppUpdateSource? = null,
        keepInstalledApk: Boolean = false,
        hostUpdate: Boolean = false,
    ): Boolean {
        // Refused while a no-prompt run or a download is outstanding; the compare-and-set below
        // then admits only one concurrent check, and no callback runs on refusal.
        if (automaticWork.get() > 0 || activeDownloads.get() > 0) return false
        if (!checking.compareAndSet(false, true)) return false
        // Starts as true for prompted runs, so releaseAutomatic never decrements for them; for
        // no-prompt runs only the first release decrements, e.g. a download error followed by
        // another release still lowers automaticWork by exactly one.
        val automaticReleased = AtomicBoolean(showPrompt)
        if (!showPrompt) automaticWork.incrementAndGet()
        publishBusy()
        try {
            // A throw here, like one from the URL check below, lands in the catch block, which
            // resets the guards.
            source?.requireCurrent?.invoke()
            if (keepInstalledApk) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.CHECKING)
            val url = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                rawUrl = appUpdateManifestUrl(environment, country),
                allowCleartextHttp = allowCleartextHttp,
            )
            CoreLogger.i(TAG, "检查应用更新 url=$url package=${context.packageName} showPrompt=$showPrompt")
            var builder = UpdateBuilder.create()
                .apply { checkNotifier?.let { setCheckNotifier(it) } }
                .apply { downloadNotifier?.let { setDownloadNotifier(it) } }
                .setCheckEntity(CoreAppUpdateCheckEntity(url, source))
                .setCheckWorker(CoreMasterRoutedCheckWorker::class.java)
                .setDownloadWorker(CoreMasterRoutedDownloadWorker::class.java)
                .setUpdateParser(CoreAppUpdateParser(context.packageName, allowCleartextHttp, source))
                .setUpdateChecker(CoreAppVersionChecker(context, keepInstalledApk, source))
                .setFileCreator(CoreAppUpdateFileCreator(context, keepInstalledApk))
                .setFileChecker(
                    CoreAppUpdateFileChecker(
                        context = context,
                        persistHost = if (keepInstalledApk) hostUpdate else null,
                    ),
                )
                .setUpdateStrategy(CoreUpdateStrategy(showPrompt))
                .setInstallStrategy(object : DefaultInstallStrategy() {
                    // The finally block ends the no-prompt run even if the hand-off or the default
                    // install throws.
                    override fun install(context: Context, filename: String, update: Update) {
                        try {
                            source?.requireCurrent?.invoke()
                            if (keepInstalledApk && update is CoreAppUpdateInfo) {
                                CoreAppUpdateInstallCoordinator.offer(
                                    CoreAppUpdatePendingInstall(
                                        context = context.applicationContext,
                                        info = update,
                                        file = File(filename),
                                        host = hostUpdate,
                                        onFailure = onFailure,
                                    ),
                                )
                            } else {
                                super.install(context, filename, update)
                            }
                        } finally {
                            releaseAutomatic(automaticReleased)
                        }
                    }
                })
            builder.setDownloadCallback(object : DownloadCallback {
                // Lets each callback object raise activeDownloads once and lower it once, even if
                // start or end events repeat.
                private val started = AtomicBoolean(false)
                private fun release() {
                    if (started.compareAndSet(true, false)) activeDownloads.decrementAndGet()
                    publishBusy()
                }
                override fun onDownloadStart() {
                    if (keepInstalledApk) CoreAppUpdateProgress.download(0, 0)
                    if (started.compareAndSet(false, true)) activeDownloads.incrementAndGet()
                    publishBusy()
                }
                override fun onDownloadProgress(current: Long, total: Long) {
                    if (keepInstalledApk) CoreAppUpdateProgress.download(current, total)
                }
                // Completion frees only the download slot; the automatic slot is released at
                // install.
                override fun onDownloadComplete(file: File) {
                    if (keepInstalledApk) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.VERIFYING)
                    release()
                    CoreLogger.i(TAG, "更新包下载及校验完成 path=$file")
                }
                override fun onDownloadError(t: Throwable) {
                    if (keepInstalledApk) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                    release()
                    // No install follows a failed download, so the automatic run ends here.
                    releaseAutomatic(automaticReleased)
                    CoreLogger.e(TAG, "更新包下载失败", t)
                    onFailure(t)
                }
            })
            builder.setCheckCallback(object : CheckCallback {
                override fun onCheckStart() = onChecking()
                // Only the check phase ends here; a no-prompt run stays counted through download
                // and install.
                override fun hasUpdate(update: Update) {
                    checking.set(false)
                    publishBusy()
                }
                override fun noUpdate() {
                    checking.set(false)
                    releaseAutomatic(automaticReleased)
                    onLatest()
                }
                override fun onCheckError(t: Throwable) {
                    if (keepInstalledApk) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                    checking.set(false)
                    releaseAutomatic(automaticReleased)
                    CoreLogger.e(TAG, "检查应用更新失败", t)
                    onFailure(t)
                }
                override fun onUserCancel() {
                    checking.set(false)
                    releaseAutomatic(automaticReleased)
                }
                override fun onCheckIgnore(update: Update) {
                    checking.set(false)
                    releaseAutomatic(automaticReleased)
                }
            })
            builder.check()
        } catch (e: Exception) {
            // Covers setup failures and synchronous throws from builder.check(); the method still
            // returns true because the request was accepted.
            if (keepInstalledApk) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            checking.set(false)
            releaseAutomatic(automaticReleased)
            CoreLogger.e(TAG, "启动应用更新检查失败", e)
            onFailure(e)
        }
        // True means the check was accepted, not that an update was found or installed.
        return true
    }

    /**
     * Safe to call more than once per run because of the compare-and-set; it always republishes
     * the busy state.
     */
    private fun releaseAutomatic(automaticReleased: AtomicBoolean) {
        if (automaticReleased.compareAndSet(false, true)) automaticWork.decrementAndGet()
        publishBusy()
    }

    private fun publishBusy() {
        // For example, once checking is false, no downloads are active, but one no-prompt run
        // awaits install, busy stays true.
        busy.value = checking.get() || activeDownloads.get() > 0 || automaticWork.get() > 0
    }

    /** 仅在下载阶段为 true。 */
    val isDownloading: Boolean get() = activeDownloads.get() > 0

    /**
     * showPrompt turns both the update and the download dialog on or off together, while
     * auto-install is always on.
     */
    private class CoreUpdateStrategy(
        private val showPrompt: Boolean,
    ) : UpdateStrategy() {
        override fun isShowUpdateDialog(update: Update): Boolean = showPrompt
        override fun isShowDownloadDialog(): Boolean = showPrompt
        override fun isAutoInstall(): Boolean = true
    }
}
