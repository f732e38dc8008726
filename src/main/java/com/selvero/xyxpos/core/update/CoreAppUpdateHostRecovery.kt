/*
 * Recovers an unfinished app-update install whenever an activity comes to the front. changed()
 * first drops a dialog whose owning activity is gone. If no install is pending and an activity is
 * resumed, it runs check() for the current source. check() reads and reconciles the install
 * journal on the IO dispatcher and verifies the saved package file. It then shows a dialog on the
 * resumed activity offering cancel, check again or retry. initialize must be called first, because
 * context and sourceProvider start as null and changed() returns early without them.
 */
package com.selvero.xyxpos.core.update

import android.app.Activity
import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogAction
import com.selvero.xyxpos.update.R
import com.selvero.xyxpos.update.util.ActivityManager
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** 在顶层 Activity 可见时恢复静默安装结果或复核已下载待安装包。 */
object CoreAppUpdateHostRecovery {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks still run.
     * Main.immediate runs dialog work on the main thread without redispatching when already there.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate + CoreCoroutineFailures.handler("CoreAppUpdateRecovery"),
        )
    private var context: Context? = null
    private var sourceProvider: (() -> CoreAppUpdateSource)? = null
    private var dialog: CoreActionDialog? = null
    private var dialogOwner: WeakReference<Activity>? = null
    /**
     * Signature of the record a dialog was last shown for. Implicit checks skip a record with the
     * same signature, so the same dialog is not reopened on every resume.
     */
    private var shownSignature: String? = null
    /**
     * The running check's job. While it is active, further calls are queued in afterLoading
     * instead of starting a second load.
     */
    private var loading: Job? = null
    private var afterLoading: (() -> Unit)? = null
    /**
     * Invoked by the dialog's check-again action.
     */
    private var checkAnother: (() -> Unit)? = null

    /** 初始化当前主机的恢复能力，只保存应用级 Context。 */
    fun initialize(
        context: Context,
        checkAnother: () -> Unit = {},
        sourceProvider: () -> CoreAppUpdateSource,
    ) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        this.context = context.applicationContext
        this.sourceProvider = sourceProvider
        this.checkAnother = checkAnother
        CoreAppUpdateInstallCoordinator.initialize()
        // Runs a first recovery pass as soon as the source provider is available.
        changed()
    }

    /** 清理失效的弹窗，并按当前主机来源复查安装记录。 */
    fun changed() {
        scope.launchIsolated {
            val owner = dialogOwner?.get()
            // The owner is null when no dialog was ever shown or the activity was collected. In
            // either case the stale dialog is dismissed and both references are cleared.
            if (owner == null || owner.isDestroyed || owner.isFinishing) {
                dialog?.dismiss()
                dialog = null
                dialogOwner = null
            }
            // Nothing is shown while the coordinator already holds a pending install, or when no
            // resumed activity exists to host the dialog.
            if (
                CoreAppUpdateInstallCoordinator.hasPending ||
                ActivityManager.get().resumedActivity() == null
            ) {
                return@launchIsolated
            }
            val appContext = context ?: return@launchIsolated
            // A provider that throws is logged and treated like a missing source. The elvis
            // operator then returns for both cases.
            val currentSource =
                try {
                    sourceProvider?.invoke()
                } catch (error: Exception) {
                    CoreLogger.e("CoreAppUpdate", "恢复安装时当前主机来源不可用", error)
                    null
                } ?: return@launchIsolated
            // Runs as implicit, so a live SUBMITTED or WAITING_USER record is left alone and an
            // already shown signature is not reshown.
            check(appContext, currentSource, explicit = false)
        }
    }

    /** 读取并复核安装记录，必要时弹出恢复安装对话框。 */
    fun check(
        context: Context,
        source: CoreAppUpdateSource,
        explicit: Boolean = true,
        onFailure: (Throwable) -> Unit = {},
        onNoCandidate: () -> Unit = {},
    ) {
        // Returns silently, calling neither callback, while the engine is busy or an install is
        // pending.
        if (CoreAppUpdateEngine.workInProgress.value || CoreAppUpdateInstallCoordinator.hasPending) return
        // Only one follow-up is queued. Two implicit calls during a load keep the first. An
        // explicit call replaces whatever is queued.
        loading?.takeIf(Job::isActive)?.let {
            // 正在加载时只排队一次后续检查，显式检查可覆盖已排队的检查
            if (explicit || afterLoading == null) {
                afterLoading = { check(context, source, explicit, onFailure, onNoCandidate) }
            }
            return
        }
        loading =
            scope.launchIsolated {
                try {
                    val record =
                        withContext(Dispatchers.IO) {
                            // The result is null when the journal is empty or the reconciled
                            // record fails the filter. For example, an implicit check skips a live
                            // SUBMITTED record, but an explicit one keeps it.
                            CoreAppInstallJournal.read(context)?.let { stored ->
                                CoreAppPackageInstaller.reconcile(context, stored).takeIf { updated ->
                                    updated.host &&
                                        updated.state != CoreAppInstallState.INSTALLED &&
                                        updated.scope == source.resumeScope &&
                                        (explicit ||
                                            !CoreAppPackageInstaller.isLive(updated) ||
                                            updated.state !in setOf(CoreAppInstallState.SUBMITTED, CoreAppInstallState.WAITING_USER)) &&
                                        isNewAppVersion(CoreAppPackageInstaller.installedVersion(context), updated.version)
                                }?.also { updated ->
                                    source.requireCurrent()
                                    // If the path or file check throws here, the catch below
                                    // handles it, and the journal is not changed by this method.
                                    val file = CoreAppInstallJournal.requirePrivatePath(context, updated)
                                    CoreAppUpdateFileChecker(context).verifyDeferred(
                                        updated.info(source),
                                        file,
                                    )
                                }
                            }
                        }
                    if (record == null) {
                        onNoCandidate()
                        return@launchIsolated
                    }
                    // The source and busy state are checked again after returning from IO, since
                    // either may have changed during the read.
                    source.requireCurrent()
                    if (
                        CoreAppUpdateEngine.workInProgress.value ||
                        CoreAppUpdateInstallCoordinator.hasPending
                    ) {
                        return@launchIsolated
                    }
                    val owner =
                        ActivityManager.get().resumedActivity() ?: return@launchIsolated
                    // For example, attempt 3 in state FAILED gives "3:FAILED:" followed by the
                    // record's status.
                    val signature = "${record.attempt}:${record.state}:${record.status}"
                    // Implicit checks back off for a repeated signature or a visible dialog.
                    // Explicit checks always replace the current dialog.
                    if (!explicit && (signature == shownSignature || dialog?.isShowing == true)) return@launchIsolated
                    dialog?.dismiss()
                    dialogOwner = WeakReference(owner)
                    shownSignature = signature
                    // CANCELLED and FAILED records get their own message. Every other state uses
                    // the pending message.
                    val fallbackMessageRes =
                        when (record.state) {
                            CoreAppInstallState.CANCELLED -> R.string.update_install_cancelled_saved
                            CoreAppInstallState.FAILED -> R.string.update_install_failed_saved
                            else -> R.string.update_install_pending_saved
                        }
                    dialog =
                        CoreActionDialog(
                            owner,
                            owner.getString(R.string.update_install_recovery_title),
                            owner.getString(fallbackMessageRes, record.version),
                            true,
                        ).also {
                            // Cancel does nothing. Retry checks the source again before handing
                            // the saved file to the coordinator, and a changed source goes to
                            // onFailure instead.
                            it.setActions(
                                listOf(
                                    CoreDialogAction(owner.getString(R.string.update_cancel), {}),
                                    CoreDialogAction(owner.getString(R.string.update_install_check_again), { checkAnother?.invoke() }),
                                    CoreDialogAction(owner.getString(R.string.update_install_retry), {
                                        try {
                                            source.requireCurrent()
                                            CoreAppUpdateInstallCoordinator.offer(
                                                CoreAppUpdatePendingInstall(
                                                    context.applicationContext,
                                                    record.info(source),
                                                    File(record.path),
                                                    true,
                                                    onFailure,
                                                ),
                                            )
                                        } catch (error: Exception) {
                                            CoreLogger.e("CoreAppUpdate", "重试安装来源已变化", error)
                                            onFailure(error)
                                        }
                                    }, true),
                                ),
                            )
                            it.show()
                        }
                    CoreLogger.i("CoreAppUpdate", "已恢复本地安装责任，无需重新下载 record=${record.json()}")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e("CoreAppUpdate", "读取或复核待安装包失败，保留安装记录", error)
                    onFailure(error)
                    // Explicit callers also get onNoCandidate after a failure, not just the error.
                    if (explicit) onNoCandidate()
                } finally {
                    // loading is cleared and afterLoading is emptied before the queued call runs.
                    // That way the queued check finds no active job and launches instead of
                    // queueing itself again.
                    loading = null
                    afterLoading?.also { afterLoading = null }?.invoke()
                }
            }
    }
}
