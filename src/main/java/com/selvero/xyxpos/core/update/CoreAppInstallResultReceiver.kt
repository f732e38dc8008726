/*
 * Handles `PackageInstaller` status broadcasts off the main thread. `onReceive` keeps the
 * broadcast alive, runs the work on an IO scope and finishes the pending result in `finally`.
 * `handle` drops broadcasts whose attempt and session id differ from the journal record, or whose
 * record is already terminal. `applyResult` then writes the status into the journal through
 * `updateSession`, leaving terminal states as they are. If handling throws, the catch block marks
 * the session FAILED unless it is INSTALLED, then closes the session and reports failure.
 */
package com.selvero.xyxpos.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** Receives `PackageInstaller` user decisions and results. */
class CoreAppInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // `goAsync` lets the work outlive `onReceive`; the returned result must be finished, which
        // the `finally` below does even on failure.
        val result = goAsync()
        scope.launchIsolated {
            try {
                handle(context.applicationContext, intent)
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope is not recorded as an install failure.
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e("CoreAppUpdate", "处理安装结果失败 intent=$intent extras=${intent.extras}", cause)
                val attempt = intent.data?.lastPathSegment
                val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                // Without an attempt segment and a non-negative session id there is no record to
                // mark, so the error is only logged.
                if (attempt != null && session >= 0) {
                    val record = try {
                        CoreAppInstallJournal.updateSession(context, attempt, session) { current ->
                            if (current.state == CoreAppInstallState.INSTALLED) {
                                current
                            } else {
                                current.copy(state = CoreAppInstallState.FAILED, message = cause.toString())
                            }
                        }
                    } catch (saveFailure: Exception) {
                        CoreLogger.e(
                            "CoreAppUpdate",
                            "保存安装结果处理失败责任失败 attempt=$attempt session=$session",
                            saveFailure,
                        )
                        // A failed journal write gives null, which skips the failure handling
                        // below.
                        null
                    }
                    // The installer session is closed and the failure phase is shown only when the
                    // record really ended up FAILED.
                    if (record?.state == CoreAppInstallState.FAILED) {
                        withContext(Dispatchers.Main) {
                            CoreAppPackageInstaller.finish(attempt, session)
                            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                        }
                        CoreAppUpdateHostRecovery.changed()
                    }
                }
            } finally {
                result.finish()
            }
        }
    }

    private suspend fun handle(context: Context, intent: Intent) {
        val current = CoreAppInstallJournal.read(context) ?: return
        // Broadcasts from an earlier or different session carry another attempt segment or session
        // id and are ignored.
        if (intent.data?.lastPathSegment != current.attempt ||
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != current.sessionId
        ) {
            return
        }
        if (current.state in setOf(
                CoreAppInstallState.INSTALLED,
                CoreAppInstallState.CANCELLED,
                CoreAppInstallState.FAILED,
            )
        ) {
            return
        }
        applyResult(context, current, intent)
    }

    /**
     * 状态一旦进入终态必须不可降级，避免重复或重放结果覆盖 INSTALLED。
     */
    internal suspend fun applyResult(context: Context, current: CoreAppInstallRecord, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        CoreLogger.i("CoreAppUpdate", "系统安装结果 status=$status message=$message record=${current.json()}")
        // Pending user action is not a final result: the record moves to WAITING_USER and the
        // system confirmation intent is handed on.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val waiting = CoreAppInstallJournal.updateSession(context, current.attempt, current.sessionId) { value ->
                if (value.state in terminal) value else value.copy(
                    state = CoreAppInstallState.WAITING_USER, status = status, message = message,
                )
            } ?: return
            // If the record became terminal before this write, no confirmation prompt is shown.
            if (waiting.state != CoreAppInstallState.WAITING_USER) return
            val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            withContext(Dispatchers.Main) {
                if (prompt != null) CoreAppPackageInstaller.confirmWhenForeground(waiting, prompt)
            }
            return
        }
        val updated = CoreAppInstallJournal.updateSession(context, current.attempt, current.sessionId) { value ->
            if (value.state in terminal) value else value.copy(
                state = when (status) {
                    // System success only yields SUBMITTED; `reconcile` below decides whether it
                    // becomes INSTALLED.
                    PackageInstaller.STATUS_SUCCESS -> CoreAppInstallState.SUBMITTED
                    PackageInstaller.STATUS_FAILURE_ABORTED -> CoreAppInstallState.CANCELLED
                    else -> CoreAppInstallState.FAILED
                },
                status = status,
                message = message,
            )
        } ?: return
        // The installer session is finished for every non-pending status before the outcome is
        // checked.
        withContext(Dispatchers.Main) { CoreAppPackageInstaller.finish(current.attempt, current.sessionId) }
        val actual = if (status == PackageInstaller.STATUS_SUCCESS) {
            CoreAppPackageInstaller.reconcile(context, updated)
        } else {
            updated
        }
        if (actual.state != CoreAppInstallState.INSTALLED) {
            // Success reported while the installed package does not match is rewritten as FAILED
            // with an explanatory message.
            if (status == PackageInstaller.STATUS_SUCCESS) {
                CoreAppInstallJournal.updateSession(context, current.attempt, current.sessionId) { record ->
                    record.copy(
                        state = CoreAppInstallState.FAILED,
                        message = "SYSTEM_SUCCESS_BUT_ACTUAL_PACKAGE_NOT_MATCHED",
                    )
                }
            }
            withContext(Dispatchers.Main) { CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED) }
        }
        // Host recovery is notified whenever the journal update returned a record, whether the
        // outcome was success or failure.
        CoreAppUpdateHostRecovery.changed()
    }

    companion object {
        /**
         * States that later results must not overwrite.
         */
        private val terminal: Set<CoreAppInstallState> =
            setOf(CoreAppInstallState.INSTALLED, CoreAppInstallState.CANCELLED, CoreAppInstallState.FAILED)
        /**
         * `SupervisorJob` keeps one failed broadcast from cancelling the others, and the handler
         * receives failures that escape the coroutines.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("CoreAppInstallResult"))
    }
}
