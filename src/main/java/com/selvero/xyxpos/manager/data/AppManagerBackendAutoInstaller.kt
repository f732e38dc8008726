/*
 * Keeps a set of apps marked for automatic installation, downloads them through the shared
 * download coordinator, and installs each finished download through the system API helper. Each
 * submitted install stays in an install store until the installed version confirms it. A new
 * catalog from reconcile and each download snapshot both call schedule. That function runs a
 * single driver coroutine on the main dispatcher, and calls made while it runs only set a flag so
 * the loop makes another pass. Progress is tracked per Artifact, so a new version or apk for the
 * same id counts as fresh work.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.sysapi.SysApiAppHelper
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadSnapshot
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Downloads and silently installs the apps marked for automatic installation. */
internal class AppManagerBackendAutoInstaller private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val downloads = AppManagerDownloadCoordinator.get(appContext)
    private val store by lazy {
        AppManagerBackendInstallStore(appContext)
    }
    /**
     * SupervisorJob stops one failed child from cancelling the scope, and Main.immediate runs a
     * launch inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoreCoroutineFailures.handler(TAG))
    @Volatile
    private var desired: Map<Long, AppManagerAppUiState> = emptyMap()
    private var catalog: List<AppManagerAppUiState> = emptyList()
    private var snapshot = AppManagerDownloadSnapshot()
    /**
     * requested holds the artifacts already considered for download and attempted holds those
     * already passed to install; clearing them is the only way an artifact is processed again.
     */
    private val requested = hashSetOf<Artifact>()
    private val attempted = hashSetOf<Artifact>()
    private var activeId: Long? = null
    private var driver: Job? = null
    /**
     * Set when schedule is called during a pass, so the do-while loop runs once more instead of a
     * second driver starting.
     */
    private var signalled = false

    init {
        // Each new snapshot replaces the cached one and triggers a pass, which is how a finished
        // download leads to an install.
        downloads.observe { latest ->
            snapshot = latest
            schedule()
        }
    }

    fun reconcile(apps: List<AppManagerAppUiState>, retryFailures: Boolean = false) {
        catalog = apps
        // requireNotNull throws for an automatic app with no id; if two apps share an id,
        // associateBy keeps the later one.
        desired = AppManagerInstalledCatalog.automaticInstalls(apps).associateBy { requireNotNull(it.id) }
        if (retryFailures) {
            requested.clear()
            attempted.clear()
        }
        schedule()
    }

    /** Drops the stored request of an automatic app that is not being installed and schedules it again. */
    fun retry(app: AppManagerAppUiState) {
        // Skips the app being installed right now, so its stored request is not removed while the
        // install is in flight.
        if (!app.auto || activeId == app.id) return
        scope.launch {
            // The store is keyed by the id as a string, the same key that install and
            // reconcileConfirmedInstalls use.
            withContext(Dispatchers.IO) { store.remove(requireNotNull(app.id).toString()) }
            requested.remove(artifact(app))
            attempted.remove(artifact(app))
            schedule()
        }
    }

    private fun schedule() {
        if (driver?.isActive == true) {
            signalled = true
            return
        }
        // The job starts lazily so driver is assigned before the body runs; under Main.immediate
        // an eager launch could run the body inline, and a nested schedule call would not see the
        // running job.
        driver = scope.launch(start = CoroutineStart.LAZY) {
            try {
                do {
                    signalled = false
                    reconcileConfirmedInstalls()
                    desired.values.forEach { app ->
                        val id = requireNotNull(app.id)
                        // add returns false for an artifact already requested, so each artifact
                        // starts at most one download until the sets are cleared.
                        if (!requested.add(artifact(app))) return@forEach
                        val progress = snapshot.progressMap[id]
                        if (progress?.status != AppManagerDownloadStatus.COMPLETED &&
                            !downloads.isDownloading(id)
                        ) {
                            downloads.startDownload(app)
                        }
                    }
                    // Installs run one at a time in the driver. Each app is marked attempted
                    // before its install, so a failed install is not repeated on the next pass.
                    var completed = nextCompleted()
                    while (completed != null) {
                        attempted.add(artifact(completed))
                        install(completed)
                        completed = nextCompleted()
                    }
                } while (signalled)
            } finally {
                // Clearing in finally lets the next schedule call launch a fresh driver even after
                // an exception or cancellation.
                driver = null
            }
        }
        driver!!.start()
    }

    private fun nextCompleted(): AppManagerAppUiState? = desired.values.firstOrNull { app ->
        artifact(app) !in attempted &&
            snapshot.progressMap[app.id]?.status == AppManagerDownloadStatus.COMPLETED
    }

    /** Removes stored requests whose version is now installed and clears their download tasks. */
    private suspend fun reconcileConfirmedInstalls() {
        val confirmed = withContext(Dispatchers.IO) {
            // A record counts as confirmed once the installed version reaches the stored one; a
            // missing package reads as -1, so its record is kept.
            store.records().filter { installedVersionCode(it.packageName) >= it.versionCode }
                .also { records -> records.forEach { store.remove(it.key) } }
        }
        confirmed.forEach { record ->
            val id = record.key.toLongOrNull() ?: return@forEach
            // The task is cleared only when the catalog still lists this id with the same version
            // code as the record.
            val app = catalog.firstOrNull { it.id == id && it.versionCode == record.versionCode } ?: return@forEach
            downloads.clearTaskIfCurrent(app)
        }
    }

    private suspend fun install(app: AppManagerAppUiState) {
        val id = requireNotNull(app.id)
        activeId = id
        var stale = false
        try {
            val installedCode = withContext(Dispatchers.IO) { installedVersionCode(app.packageName) }
            // For example, installed 12 and wanted 12 means nothing is submitted; only the
            // download task is cleared.
            if (installedCode >= app.versionCode) {
                downloads.clearTaskIfCurrent(app)
                return
            }

            val pending = withContext(Dispatchers.IO) {
                // A stored request for this app is still awaiting confirmation.
                store.records().firstOrNull {
                    // Matches by id or by package name, so a stored request for another entry with
                    // the same package also blocks this submission.
                    it.key == id.toString() || it.packageName == app.packageName
                }
            }
            // A previous submission is still unconfirmed, so nothing new is submitted and the
            // issue is reported on the app instead.
            if (pending != null) {
                CoreLogger.w(
                    TAG,
                    "保留未确认的安装请求 appId=$id package=${pending.packageName} " +
                        "version=${pending.versionCode} path=${pending.path}"
                )
                downloads.recordInstallIssue(
                    app,
                    appContext.getString(R.string.manager_backend_install_unconfirmed)
                )
                return
            }

            val installFile = downloads.prepareBackendInstall(app)
            if (installFile == null) {
                return
            }
            withContext(Dispatchers.IO) {
                // Waits up to 5000 ms for the system API before the install call.
                SysApiManager.getInstance(appContext).awaitSysApi(5000L)
                suspendCancellableCoroutine<Unit> { continuation ->
                    try {
                        SysApiAppHelper.installApp(
                            appContext,
                            installFile.absolutePath,
                            object : SysApiAppHelper.InstallCallback {
                                override fun canSubmit(): Boolean {
                                    // Checked just before submission. It refuses when the
                                    // coroutine is no longer active or when the desired artifact
                                    // for this id has changed or been removed, and stale records
                                    // that refusal.
                                    val submit = continuation.isActive &&
                                        desired[id]?.let(::artifact) == artifact(app)
                                    if (!submit) stale = true
                                    return submit
                                }

                                override fun onSuccess() {
                                    // The isActive guards make sure the continuation is resumed
                                    // only once, even if several callbacks fire.
                                    if (continuation.isActive) continuation.resume(Unit)
                                }

                                override fun onFailure(message: String?) {
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(InstallRejected(message.orEmpty()))
                                    }
                                }

                                override fun onUnconfirmed(message: String?) {
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(InstallUnconfirmed(message.orEmpty()))
                                    }
                                }
                            }
                        )
                    } catch (throwable: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(throwable)
                    }
                }
            }
            // On success the stored request and the download task are both dropped.
            withContext(Dispatchers.IO) { store.remove(id.toString()) }
            downloads.clearTaskIfCurrent(app)
            CoreLogger.i(
                TAG,
                "后台自动安装已确认 appId=$id package=${app.packageName} version=${app.versionCode}"
            )
        } catch (cancelled: CancellationException) {
            // Rethrows at once if the driver itself was cancelled, so the stale branch only
            // handles a cancellation that came from the install call.
            coroutineContext.ensureActive()
            // canSubmit refused because the desired artifact changed before submission.
            if (stale) {
                withContext(Dispatchers.IO) { store.remove(id.toString()) }
                CoreLogger.i(TAG, "后台配置已变化，未提交安装 appId=$id")
            } else {
                CoreLogger.w(TAG, "后台安装取消，保留原提交记录 appId=$id package=${app.packageName}")
                // The stored record is kept, so a later attempt finds it pending and does not
                // submit again.
                throw cancelled
            }
        } catch (exception: Exception) {
            // A rejected install leaves nothing pending, so its stored request is dropped.
            if (exception is InstallRejected) withContext(Dispatchers.IO) { store.remove(id.toString()) }
            CoreLogger.e(
                TAG,
                "后台自动安装未完成 appId=$id package=${app.packageName} " +
                    "version=${app.versionCode} apk=${app.apk}",
                exception
            )
            // InstallRejected maps to the failed prompt. Any other exception, including
            // InstallUnconfirmed, maps to the unconfirmed prompt and keeps the stored request.
            val prompt = appContext.getString(
                if (exception is InstallRejected) R.string.manager_backend_install_failed
                else R.string.manager_backend_install_unconfirmed
            )
            downloads.recordInstallIssue(app, prompt)
        } finally {
            // Cleared in every outcome so that retry accepts this app again.
            activeId = null
        }
    }

    /**
     * Returns -1 when the package is not installed, which is below any real version code.
     */
    private fun installedVersionCode(packageName: String): Long = try {
        val info = appContext.packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older releases only offer the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (_: PackageManager.NameNotFoundException) {
        -1L
    }

    private fun artifact(app: AppManagerAppUiState) = Artifact(
        id = app.id,
        packageName = app.packageName,
        versionCode = app.versionCode,
        apk = app.apk
    )

    /**
     * Data-class equality over id, package, version code and apk defines when two entries are the
     * same piece of work.
     */
    private data class Artifact(
        val id: Long?,
        val packageName: String,
        val versionCode: Long,
        val apk: String
    )

    /**
     * These two types let the catch block tell a rejected install from an unconfirmed one when
     * choosing store handling and prompt.
     */
    private class InstallRejected(message: String) : Exception(message)
    private class InstallUnconfirmed(message: String) : Exception(message)

    companion object {
        private const val TAG = "AppManagerAutoInstall"
        @Volatile
        private var instance: AppManagerBackendAutoInstaller? = null

        // Double-checked locking creates one instance. Only the first caller's context is used,
        // and only its application context is kept.
        fun get(context: Context): AppManagerBackendAutoInstaller =
            instance ?: synchronized(this) {
                instance ?: AppManagerBackendAutoInstaller(context).also { instance = it }
            }
    }
}
