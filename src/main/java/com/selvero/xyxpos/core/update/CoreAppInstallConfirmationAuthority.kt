/*
 * Decides whether the system install confirmation page may be shown for a pending app-update
 * session, and revokes sessions whose scope or update source no longer holds. initialize must run
 * first to store the application context and providers, then calls refresh. refresh checks the
 * installer's active installation and starts a hidden re-validation of the journal record, while
 * show runs full validation and opens the confirmation Activity. Both jobs share the watching and
 * checking slots and the watchAgain flag, all updated on the main dispatcher. Every failed check
 * ends in revoke, which marks the record FAILED and abandons the system session.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.intent.CoreTrustedExternalActivityResolver
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.update.util.ActivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Opens the system confirmation page only from a still-current interactive host. */
object CoreAppInstallConfirmationAuthority {
    /**
     * Sessions still open for confirmation; only these are watched, and revoke only fails records
     * in these states.
     */
    private val active = setOf(
        CoreAppInstallState.SUBMITTED,
        CoreAppInstallState.WAITING_USER,
    )
    /**
     * Main.immediate keeps every field update on the main thread, and the supervisor stops one
     * failed job from cancelling the other.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate +
            CoreCoroutineFailures.handler("CoreAppInstallConfirmation"),
    )

    private var application: Context? = null
    /**
     * A null source makes the watch and show stop quietly, without revoking.
     */
    private var sourceProvider: ((host: Boolean, version: String) -> CoreAppUpdateSource?)? = null
    private var watching: Job? = null
    /**
     * While this job is active, show returns at once and refresh only sets watchAgain.
     */
    private var checking: Job? = null
    // Set when a refresh arrives while a check is running; that check re-runs refresh when done.
    private var watchAgain = false

    /**
     * Keeps the application context, not the caller's, so no Activity is held; calling it again
     * replaces every provider.
     */
    fun initialize(context: Context, currentScope: (() -> String?)? = null,
        provider: (host: Boolean, version: String) -> CoreAppUpdateSource?) {
        application = context.applicationContext
        sourceProvider = provider
        scopeProvider = currentScope
        CoreAppUpdateInstallCoordinator.initialize()
        refresh()
    }
    /**
     * When unset or returning null, the scope check passes.
     */
    private var scopeProvider: (() -> String?)? = null

    /**
     * Throws IllegalStateException if a known scope differs from the record's, e.g. record scope
     * "a" while the current one is "b"; callers revoke on that.
     */
    private fun requireKnownScope(record: CoreAppInstallRecord) {
        val current = scopeProvider?.invoke() ?: return
        check(record.scope == current) { "APP_UPDATE_INSTALL_SCOPE_CHANGED" }
    }

    fun refresh() {
        val context = application ?: return
        val observed =
            CoreAppPackageInstaller.activeInstallation()?.takeIf {
                it.first.state in active && it.first.sessionId >= 0
            }
        if (observed != null) {
            // On failure both jobs are cancelled and watchAgain cleared, so no rerun re-validates
            // a session that is being revoked.
            try {
                requireKnownScope(observed.first)
                observed.second?.requireCurrent?.invoke()
                sourceProvider?.invoke(observed.first.host, observed.first.version)?.requireCurrent?.invoke()
            } catch (failure: Exception) {
                watchAgain = false
                checking?.cancel()
                watching?.cancel()
                scope.launchIsolated {
                    revoke(context, observed.first, failure)
                }
                return
            }
        }
        CoreAppPackageInstaller.showConfirmation()
        // Calls made during a running job collapse into one rerun: three refreshes while watching
        // is active set the flag once, and the job's finally calls refresh a single time.
        if (checking?.isActive == true || watching?.isActive == true) {
            watchAgain = true
            return
        }
        watching = scope.launchIsolated {
            var reconciled: CoreAppInstallRecord? = null
            try {
                // A missing journal gives null, and the job ends with nothing to check.
                reconciled = withContext(Dispatchers.IO) {
                    CoreAppInstallJournal.read(context)
                        ?.let { CoreAppPackageInstaller.reconcile(context, it) }
                }
                val record = reconciled ?: return@launchIsolated
                if (record.state !in active || record.sessionId < 0) return@launchIsolated
                requireKnownScope(record)
                val source = sourceProvider?.invoke(record.host, record.version) ?: return@launchIsolated
                // Hidden mode needs neither WAITING_USER nor the payload file, and stops quietly
                // if the journal moved on.
                validate(context, record, source, showing = false)
            } catch (failure: Exception) {
                // Rethrows cancellation, so a job cancelled by refresh does not revoke a second
                // time.
                currentCoroutineContext().ensureActive()
                // Only a session that was read back successfully is revoked.
                reconciled?.let { revoke(context, it, failure) }
            } finally {
                // Cleared before the rerun so the nested refresh sees no active watch and can
                // start a new one.
                watching = null
                if (watchAgain) {
                    watchAgain = false
                    refresh()
                }
            }
        }
    }

    /**
     * completed runs once the page has started, or on failure only while isCurrent still holds.
     */
    internal fun show(record: CoreAppInstallRecord, confirmation: Intent,
        liveSource: CoreAppUpdateSource?, isCurrent: () -> Boolean,
        completed: () -> Unit) {
        if (checking?.isActive == true) return
        if (ActivityManager.get().resumedActivity() == null) return
        // Falls back to the resumed Activity's application context when initialize has not run.
        val context = application
            ?: ActivityManager.get().resumedActivity()?.applicationContext
            ?: return
        checking = scope.launchIsolated {
            try {
                requireKnownScope(record)
                // A registered provider decides alone; the live source is used only without one.
                val source = if (sourceProvider != null) {
                    sourceProvider?.invoke(record.host, record.version)
                } else {
                    liveSource
                }
                if (source == null) return@launchIsolated
                validate(context, record, source)
                // A stale caller is dropped without revoking, since validation passed.
                if (!isCurrent()) return@launchIsolated
                source.requireCurrent()
                // Pending business work defers the page without revoking; a later show can try
                // again.
                if (CoreAppUpdateBusinessWork.activeCount.value > 0) return@launchIsolated
                // Re-read the resumed Activity after validation.
                val activity = (ActivityManager.get().resumedActivity() ?: return@launchIsolated)
                val owned =
                    CoreTrustedExternalActivityResolver.bindToSystemHandler(
                        activity,
                        confirmation,
                    )
                // A null binding throws here and, through the catch, revokes the session.
                checkNotNull(owned) { "APP_UPDATE_INSTALLER_UNAVAILABLE" }
                activity.startActivity(owned)
                completed()
            } catch (failure: Exception) {
                currentCoroutineContext().ensureActive()
                // Any failure revokes the held installer session.
                if (isCurrent()) completed()
                revoke(context, record, failure)
            } finally {
                checking = null
                if (watchAgain) {
                    watchAgain = false
                    refresh()
                }
            }
        }
    }

    /**
     * Throws IllegalStateException or the source's own exception when the record may not be
     * confirmed; hidden mode returns early when the journal no longer holds the same active
     * session.
     */
    internal suspend fun validate(
        context: Context,
        record: CoreAppInstallRecord,
        source: CoreAppUpdateSource,
        showing: Boolean = true,
    ) = withContext(Dispatchers.IO) {
        // Showing demands an exact journal match; hidden mode ignores state, status and message.
        if (showing) check(CoreAppInstallJournal.read(context) == record) {
            "APP_UPDATE_INSTALL_RECORD_REPLACED"
        } else if (!sameActiveSession(context, record)) {
            return@withContext
        }
        check(record.scope == source.resumeScope) { "APP_UPDATE_INSTALL_SCOPE_CHANGED" }
        if (showing) check(record.state == CoreAppInstallState.WAITING_USER) {
            "APP_UPDATE_INSTALL_NOT_WAITING"
        } else {
            check(record.state in active) { "APP_UPDATE_INSTALL_NOT_WAITING" }
        }
        // A version that is not newer than the installed one makes the install obsolete, e.g. one
        // equal to the installed version.
        check(isNewAppVersion(CoreAppPackageInstaller.installedVersion(context), record.version)) {
            "APP_UPDATE_INSTALL_ALREADY_OBSOLETE"
        }
        source.requireCurrent()
        if (showing) {
            // The payload must sit at the journal's private path and pass deferred verification
            // against the source's info.
            val payload = CoreAppInstallJournal.requirePrivatePath(context, record)
            CoreAppUpdateFileChecker(context).verifyDeferred(record.info(source), payload)
        }
        try {
            source.validateTarget?.invoke(
                record.packageName,
                record.version,
                record.length,
                record.sha256,
            )
        } catch (error: Exception) {
            // Cancellation and a source that went stale both take precedence over the target
            // error.
            currentCoroutineContext().ensureActive()
            source.requireCurrent()
            // A hidden page keeps its session unless the target itself changed.
            if (showing || error is CoreAppUpdateTargetChangedException) throw error
            CoreLogger.e(
                "CoreAppUpdate",
                "待确认会话的目标复核本轮未完成，保留原会话等待下一真实事件 " +
                    "record=${record.json()}",
                error,
            )
        }
        // Checked again because validateTarget may be slow, and the source or journal may change
        // meanwhile.
        source.requireCurrent()
        if (showing) check(CoreAppInstallJournal.read(context) == record) {
            "APP_UPDATE_INSTALL_RECORD_REPLACED"
        } else if (!sameActiveSession(context, record)) {
            return@withContext
        }
    }

    // True when the journal still holds the expected record, apart from state,
    // status and message, in an active state.
    private fun sameActiveSession(context: Context, expected: CoreAppInstallRecord): Boolean {
        val current = CoreAppInstallJournal.read(context) ?: return false
        if (current.state !in active) return false
        // E.g. journal in WAITING_USER, expected in SUBMITTED with all other fields equal: the
        // copy takes the expected state, so both compare equal.
        return current.copy(
            state = expected.state,
            status = expected.status,
            message = expected.message,
        ) == expected
    }

    /**
     * Journal and progress side effects happen only when the journal record was still active; the
     * system session is abandoned either way, unless installed.
     */
    internal suspend fun revoke(
        context: Context,
        record: CoreAppInstallRecord,
        failure: Exception,
    ) {
        CoreLogger.e(
            "CoreAppUpdate",
            "撤销来源失效的安装会话，保留有效APK record=" +
                "${record.json()}",
            failure,
        )
        val changed =
            withContext(NonCancellable + Dispatchers.IO) {
                var failed = false
                val updated =
                    CoreAppInstallJournal.updateSession(context, record.attempt, record.sessionId) { current ->
                        if (current.state in active) {
                            failed = true
                            current.copy(
                                state = CoreAppInstallState.FAILED,
                                message = failure.toString(),
                            )
                        } else {
                            current
                        }
                    }
                // Abandon the system session unless it has already been installed.
                if (updated?.state != CoreAppInstallState.INSTALLED && record.sessionId >= 0) {
                    try {
                        val installer = context.packageManager.packageInstaller
                        // Only a session the installer still knows is abandoned; cleanup errors
                        // are logged, not thrown.
                        if (installer.getSessionInfo(record.sessionId) != null) {
                            installer.abandonSession(record.sessionId)
                        }
                    } catch (cleanup: Exception) {
                        CoreLogger.e(
                            "CoreAppUpdate",
                            "撤销过期系统安装会话失败 record=" +
                                "${record.json()}",
                            cleanup,
                        )
                    }
                }
                failed
            }
        // Runs whether or not the journal changed.
        CoreAppPackageInstaller.finish(record.attempt, record.sessionId)
        if (changed) {
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            CoreAppUpdateHostRecovery.changed()
        }
    }
}
