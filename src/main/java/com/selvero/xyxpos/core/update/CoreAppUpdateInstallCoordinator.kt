/*
 * Holds at most one forced update install and hands it to the system installer only when no
 * accepted business work is active and an activity is resumed. offer replaces the pending request,
 * and evaluate runs again on every foreground change or change in the active business count.
 * evaluate launches a job that verifies the file on IO, prepares the package, rechecks the
 * conditions and install permission, then installs. Inside the installer callback it waits on the
 * same conditions again. Replacing or failing a request clears pending, and the verifying flag
 * stops overlapping jobs.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.update.util.ActivityManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * 强制安装请求调度器。
 *
 * 复核、PackageInstaller 提交或权限跳转时仍然必须同时具备
 * RESUMED Activity 和零业务数；系统 Activity 自身进入后台时只暂停交接，不清空请求。
 */
internal object CoreAppUpdateInstallCoordinator {
    /**
     * Main.immediate keeps every read and write of pending, verification and verifying on the main
     * thread. SupervisorJob stops one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoreCoroutineFailures.handler("CoreAppUpdateInstall")
    )
    /**
     * Bumped on each foreground change so the combine in the install callback emits again and
     * rechecks the resumed activity even when the business count is unchanged.
     */
    private val foregroundRevision = MutableStateFlow(0L)
    private var pending: CoreAppUpdatePendingInstall? = null
    private var verification: Job? = null
    /**
     * While true, evaluate returns early so a second job is not started for the same request.
     */
    private var verifying = false

    /** 触发对象初始化，以注册前台变化与业务数监听。 */
    fun initialize() = Unit

    /**
     * False both when nothing is pending and when the request is waiting for install permission.
     */
    val hasPending: Boolean get() = pending?.awaitingPermission == false

    /**
     * Listeners register once, when the object is first touched, which is all initialize needs to
     * trigger.
     */
    init {
        ActivityManager.get().setForegroundChanged {
            scope.launchIsolated {
                foregroundRevision.value += 1L
                try {
                    CoreAppInstallConfirmationAuthority.refresh()
                } catch (e: Exception) {
                    CoreLogger.e("CoreAppUpdate", "恢复系统安装确认失败", e)
                }
                evaluate()
                CoreAppUpdateHostRecovery.changed()
            }
        }
        scope.launchIsolated {
            CoreAppUpdateBusinessWork.activeCount.collectIsolated {
                CoreAppInstallConfirmationAuthority.refresh()
                evaluate()
            }
        }
    }

    fun offer(request: CoreAppUpdatePendingInstall) {
        // Checked before anything is replaced, so a stale request that throws leaves the current
        // pending request and its job untouched.
        request.info.source?.requireCurrent?.invoke()
        verification?.cancel()
        pending = request
        verifying = false
        evaluate()
    }

    private fun evaluate() {
        val request = pending ?: return
        try {
            request.info.source?.requireCurrent?.invoke()
            if (verifying) return
            if (CoreAppUpdateBusinessWork.activeCount.value > 0) {
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FINISHING_BUSINESS)
                CoreLogger.i(
                    "CoreAppUpdate",
                    "强制安装等待已接受业务收尾 version=${request.info.versionName} " +
                        "active=${CoreAppUpdateBusinessWork.snapshot()}"
                )
                return
            }
            // Without a resumed activity, evaluate waits; the foreground listener calls it again.
            if (ActivityManager.get().resumedActivity() == null) return
            if (request.awaitingPermission) {
                // After returning from the permission settings, the request continues only once
                // permission is granted.
                if (!CorePermissionManager.canInstallPackages(request.context)) return
                request.awaitingPermission = false
            }
            verifying = true
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.VERIFYING)
            val previous = verification
            verification = scope.launchIsolated {
                val currentJob = kotlin.coroutines.coroutineContext[Job]
                try {
                    // Joins the replaced job first so it finishes before this one touches the
                    // file.
                    previous?.join()
                    withContext(Dispatchers.IO) {
                        CoreAppUpdateFileChecker(request.context).verifyDeferred(request.info, request.file)
                    }
                    val prepared = CoreAppPackageInstaller.prepare(
                        request.context,
                        request.info,
                        request.file,
                        request.host
                    )
                    // A newer request now owns pending, so this result is dropped without
                    // reporting.
                    if (pending !== request) return@launchIsolated
                    if (
                        CoreAppUpdateBusinessWork.activeCount.value > 0 ||
                        ActivityManager.get().resumedActivity() == null
                    ) {
                        // Conditions changed during verification, so evaluate runs again and waits
                        // instead of installing.
                        verifying = false
                        evaluate()
                        return@launchIsolated
                    }
                    request.info.source?.requireCurrent?.invoke()
                    if (!CorePermissionManager.canInstallPackages(request.context)) {
                        // awaitingPermission makes hasPending false until permission is granted
                        // and a foreground change re-enters evaluate.
                        request.awaitingPermission = true
                        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.WAITING_PERMISSION)
                        CorePermissionManager.openInstallPackageSettings(request.context)
                        return@launchIsolated
                    }
                    CoreAppUpdateProgress.phase(CoreAppUpdatePhase.INSTALLING)
                    CoreAppPackageInstaller.install(request.context, prepared, request.info.source) {
                        // Suspends until the count is zero and an activity is resumed. With
                        // active=2 it shows FINISHING_BUSINESS and waits until the count drops to
                        // 0.
                        combine(
                            CoreAppUpdateBusinessWork.activeCount,
                            foregroundRevision
                        ) { active, _ ->
                            if (active > 0) CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FINISHING_BUSINESS)
                            active == 0 && ActivityManager.get().resumedActivity() != null
                        }.first { it }
                        if (pending !== request) error("APP_UPDATE_INSTALL_REQUEST_REPLACED")
                        request.info.source?.requireCurrent?.invoke()
                        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.INSTALLING)
                    }
                    if (pending === request) pending = null
                    CoreAppUpdateHostRecovery.changed()
                } catch (failure: CancellationException) {
                    // Cancellation from offer is rethrown so a replaced job does not report
                    // failure.
                    throw failure
                } catch (failure: Exception) {
                    fail(request, failure)
                } finally {
                    // A cancelled older job must not clear the flag that belongs to the newer job.
                    if (verification === currentJob) verifying = false
                }
            }
        } catch (failure: Exception) {
            // Catches synchronous failures, such as requireCurrent throwing before a job is
            // launched.
            fail(request, failure)
        }
    }

    private fun fail(request: CoreAppUpdatePendingInstall, failure: Exception) {
        // Failures of replaced requests are ignored, so the newer request's state and callbacks
        // are left alone.
        if (pending !== request) return
        pending = null
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
        CoreLogger.e(
            "CoreAppUpdate",
            "强制安装复核或交接失败，保留有效安装包 path=${request.file}",
            failure
        )
        request.onFailure(failure)
        CoreAppUpdateHostRecovery.changed()
    }
}
