/*
 * Tracks APK downloads for each app id in one shared instance from get, and reports their state to
 * observers. It holds three pieces of state: the progress per app, the running job per app, and
 * the latest app data per app. restoreForApps rebuilds this state from stored task records and
 * local files after the app list loads. startDownload runs one coroutine per app, and pause, clear
 * and cache cleanup cancel that coroutine or remove its state. File checks and deletions run under
 * one mutex on the IO dispatcher. Every progress change goes through updateProgress, which stores
 * it, persists it and notifies observers only when visible state changed.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerApkCleanupResult
import com.selvero.xyxpos.manager.bean.AppManagerApkCleanupUiState
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadSnapshot
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import com.selvero.xyxpos.manager.bean.AppManagerInstallRequest
import com.selvero.xyxpos.manager.bean.AppManagerInstallState
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 管理端应用下载协调器。
 *
 * 下载、暂停、恢复和清理由协调器统一管理。
 */
class AppManagerDownloadCoordinator private constructor(context: Context) {
    /**
     * Uses the application context so the shared instance holds no reference to a shorter-lived
     * context.
     */
    internal val appContext = context.applicationContext
    internal val downloadTask = AppManagerApkDownloadTask(appContext)
    internal val taskStore = AppManagerDownloadTaskStore(appContext)
    internal val apkCleanup = AppManagerApkCleanup(appContext)
    /**
     * Serializes file work: restore, the pre-download check, completed-file checks, backend
     * install registration, task clearing and cache cleanup. A cleanup therefore cannot delete a
     * file while another step inspects it. The download transfer itself runs outside this lock.
     */
    private val fileMaintenance = Mutex()
    /**
     * SupervisorJob keeps one failed download from cancelling the scope or its sibling downloads.
     * Main.immediate runs launched blocks in place when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Main.immediate +
            CoreCoroutineFailures.handler("AppManagerDownloadCoordinator")
    )
    /**
     * Latest app data per id, written by restoreForApps and startDownload. Pause, clear and
     * validation steps compare against it to tell whether a task still belongs to the same
     * package, version and URL.
     */
    private val appSnapshots = mutableMapOf<Long, AppManagerAppUiState>()
    /**
     * Visible progress per app id; an app with no entry shows no download state. This is the only
     * map here that is concurrent.
     */
    internal val progressMap = ConcurrentHashMap<Long, AppManagerDownloadProgressUiState>()
    /**
     * The coroutine per app id. Code inside a coroutine compares this entry with its own job by
     * identity, so a replaced or cleared coroutine stops writing state.
     */
    internal val jobs = mutableMapOf<Long, Job>()
    /**
     * Callbacks that receive every snapshot; emitSnapshot iterates over a copy of this set.
     */
    private val listeners = mutableSetOf<(AppManagerDownloadSnapshot) -> Unit>()

    /**
     * Calls the new listener at once, synchronously, with the current state. Later updates arrive
     * through emitSnapshot. Calling the returned function unregisters the listener.
     */
    fun observe(listener: (AppManagerDownloadSnapshot) -> Unit): () -> Unit {
        listeners += listener
        listener(currentSnapshot())
        return {
            listeners -= listener
        }
    }

    /**
     * 应用列表加载后恢复持久化进度，并为仍存在的本地断点补一条占位状态。
     */
    suspend fun restoreForApps(apps: List<AppManagerAppUiState>): AppManagerDownloadSnapshot =
        fileMaintenance.withLock {
            // Reads persisted task records first, so the first pass can check each one against the
            // current app list.
            val storedRecords = withContext(Dispatchers.IO) { taskStore.loadTasks() }
            // Collects paths already handed to backend install. This method never deletes files at
            // these paths, though it may still drop their task records.
            val submittedPaths = withContext(Dispatchers.IO) {
                AppManagerBackendInstallStore(appContext).records()
                    .mapTo(mutableSetOf()) { it.path }
            }
            CoreLogger.i(
                TAG,
                "恢复下载任务 apps=${apps.size} records=${storedRecords.size} runningJobs=${jobs.size}",
            )
            // Caches the current app data before records are checked, so later pause and clear
            // calls can find it.
            apps.forEach { app ->
                app.id?.let { appId ->
                    appSnapshots[appId] = app
                }
            }
            // Looks up apps by id. A record whose app is gone, or whose version no longer matches,
            // is stale; for example, a record for version 5 is stale when the app now lists
            // version 6.
            val appById = apps.associateBy { it.id }
            storedRecords.forEach { record ->
                val app = appById[record.appId]
                if (app == null || app.versionCode != record.versionCode) {
                    // The file to delete is the stored path, else a path derived from the app and
                    // the record's version, else an empty string when the app is gone.
                    val targetFilePath = record.targetFilePath.takeIf { it.isNotBlank() }
                        ?: app?.let { downloadTask.targetApkPath(it, record.versionCode) }.orEmpty()
                    CoreLogger.w(
                        TAG,
                        "恢复时清理失效任务 appId=${record.appId} hasApp=${app != null} " +
                            "recordVersion=${record.versionCode} target=$targetFilePath",
                    )
                    withContext(Dispatchers.IO) {
                        // A submitted file is kept, but its task record is still removed.
                        if (targetFilePath !in submittedPaths) {
                            downloadTask.clearDownload(record.apkUrl, targetFilePath)
                        }
                        taskStore.removeTask(record.appId)
                    }
                    progressMap.remove(record.appId)
                    return@forEach
                }
                val appId = app.id ?: return@forEach
                // A changed download URL means any partial file belongs to the old address.
                val apkChanged = app.apk != record.apkUrl
                val existingJob = jobs[appId]
                // A running coroutine owns its own progress, so restore leaves that app untouched.
                if (existingJob?.isActive == true) {
                    CoreLogger.d(TAG, "恢复跳过运行中任务 appId=$appId")
                    return@forEach
                }
                // Builds a paused state from the stored record. snapshotProgress uses it as the
                // fallback when reading the local file.
                val fallbackState = record.toProgress(
                    appContext.getString(R.string.manager_paused_click_to_continue)
                )
                // Inspects the local file on IO and returns both the restored state and whether
                // the target path was submitted to backend install. A null state means no usable
                // local file.
                val (restoredState, hasSubmittedRecord) = withContext(Dispatchers.IO) {
                    val submitted = submittedPaths.contains(downloadTask.targetApkPath(app))
                    downloadTask.snapshotProgress(app, fallbackState, submitted) to submitted
                }
                // With no usable file, keeps the stored validation failure only when the file was
                // not submitted, the URL is unchanged and the package matches the record.
                val inspectedState = restoredState
                    ?: fallbackState.takeIf {
                        it.status == AppManagerDownloadStatus.APK_VALIDATION_FAILED &&
                            !hasSubmittedRecord &&
                            !apkChanged &&
                            app.packageName == record.packageName
                    }
                // 文件已提交后端安装但本地无可用断点时，标记为安装待确认。
                if (inspectedState == null && hasSubmittedRecord && !app.installState.isAlreadyLatestInstalled()) {
                    // Shows the submitted file as 100% and awaiting install confirmation, and
                    // persists that state.
                    updateProgress(app, submittedFileIssue(appId))
                    return@forEach
                }
                // A completed file survives a URL change. Anything less is cleared using the
                // record's old URL and path, not paths derived from the current app.
                if (apkChanged && inspectedState?.status != AppManagerDownloadStatus.COMPLETED) {
                    CoreLogger.w(
                        TAG,
                        "恢复时发现 APK 地址变化且本地未完成，清理旧断点 appId=$appId",
                    )
                    withContext(Dispatchers.IO) {
                        downloadTask.clearDownload(record.apkUrl, record.targetFilePath)
                        taskStore.removeTask(appId)
                    }
                    progressMap.remove(appId)
                    return@forEach
                }
                // Keeps the restored state and saves it again with the current target path, unless
                // the app is already installed at the latest version.
                if (inspectedState != null && !app.installState.isAlreadyLatestInstalled()) {
                    CoreLogger.i(
                        TAG,
                        "恢复任务成功 appId=$appId status=${inspectedState.status} " +
                            "percent=${inspectedState.progressPercent} bytes=${inspectedState.downloadedBytes}/${inspectedState.totalBytes}",
                    )
                    progressMap[appId] = inspectedState
                    withContext(Dispatchers.IO) {
                        taskStore.saveTask(app, inspectedState, downloadTask.targetApkPath(app))
                    }
                } else {
                    // Nothing is usable, or the app is already installed, so the state for this
                    // app is dropped.
                    CoreLogger.w(
                        TAG,
                        "恢复任务无可用断点或已是最新 appId=$appId restored=${inspectedState != null} installState=${app.installState}",
                    )
                    // 没有可用断点或已是最新版本时，清理旧文件和任务记录。
                    withContext(Dispatchers.IO) {
                        downloadTask.clearDownload(app)
                        taskStore.removeTask(appId)
                    }
                    progressMap.remove(appId)
                }
            }
            // Second pass: finds local partial or complete files for apps with no progress entry.
            // This includes apps whose stale record was just removed above.
            apps.forEach { app ->
                val appId = app.id ?: return@forEach
                val hasRunningJob = jobs[appId]?.isActive == true
                if (!hasRunningJob && !progressMap.containsKey(appId)) {
                    val localProgress = withContext(Dispatchers.IO) {
                        downloadTask.snapshotProgress(
                            app = app,
                            preserveSubmittedFile = submittedPaths
                                .contains(downloadTask.targetApkPath(app)),
                        )
                    }
                    if (localProgress != null) {
                        // Only INSTALLED counts as latest, and then the local APK is deleted.
                        if (app.installState.isAlreadyLatestInstalled()) {
                            // 已安装最新版本时，本地 APK 不再保留。
                            withContext(Dispatchers.IO) { downloadTask.clearDownload(app) }
                            return@forEach
                        }
                        CoreLogger.i(
                            TAG,
                            "发现本地断点或已下载文件 appId=$appId status=${localProgress.status} percent=${localProgress.progressPercent}",
                        )
                        progressMap[appId] = localProgress
                        withContext(Dispatchers.IO) {
                            taskStore.saveTask(app, localProgress, downloadTask.targetApkPath(app))
                        }
                    }
                }
            }
            // Notifies observers and also returns the same state to the caller.
            emitSnapshot()
            currentSnapshot()
        }

    /**
     * 启动下载。
     *
     * 如果同一应用已有下载协程，直接返回。
     */
    fun startDownload(app: AppManagerAppUiState) {
        // An app with no id cannot be tracked, so the call does nothing.
        val appId = app.id ?: return
        // The app data is refreshed even when a download is already running.
        appSnapshots[appId] = app
        CoreLogger.i(
            TAG,
            "请求开始下载 appId=$appId name=${app.displayName} urlConfigured=${app.apk.isNotBlank()}",
        )
        // Prevents a second coroutine for the same app id.
        if (jobs[appId]?.isActive == true) {
            CoreLogger.w(TAG, "开始下载被忽略：已有运行中协程 appId=$appId")
            return
        }
        // 先登记 Job 再启动，避免重复创建下载协程。
        lateinit var job: Job
        // The coroutine checks jobs[appId] === job, so it must be registered before its body runs;
        // the lazy start makes that order hold.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Reads the current local state under the lock. A submitted path with no usable
                // local file becomes the install-unconfirmed state.
                val latest = fileMaintenance.withLock {
                    withContext(Dispatchers.IO) {
                        val targetPath = downloadTask.targetApkPath(app)
                        val submitted = AppManagerBackendInstallStore(appContext).records()
                            .any { it.path == targetPath }
                        downloadTask.snapshotProgress(app = app, preserveSubmittedFile = submitted)
                            ?: submittedFileIssue(appId).takeIf { submitted }
                    }
                }
                // “已完成待确认”优先于“已有完整 APK”判断。
                if (latest?.status == AppManagerDownloadStatus.INSTALL_UNCONFIRMED) {
                    updateProgress(app, latest)
                    return@launch
                }
                // A complete APK is reported as completed instead of being downloaded again.
                if (latest?.status == AppManagerDownloadStatus.COMPLETED) {
                    CoreLogger.i(
                        TAG,
                        "开始下载前发现已完成 APK appId=$appId fileBytes=${latest.downloadedBytes}",
                    )
                    // 已存在完整 APK 时不再重复下载。
                    updateProgress(app, latest)
                    return@launch
                }
                // A partial download keeps its byte counts as the starting point; otherwise
                // progress starts from zero.
                val base = latest ?: AppManagerDownloadProgressUiState(appId = appId)
                val downloading = base.copy(
                    status = AppManagerDownloadStatus.DOWNLOADING,
                    message = "",
                )
                // Clears any earlier pause or failure message as the download starts.
                updateProgress(app, downloading)
                CoreLogger.i(TAG, "下载协程启动 appId=$appId")
                // Progress callbacks are posted to the scope. The identity check drops updates
                // that arrive after this job was replaced or cleared.
                val file = downloadTask.download(app) { progress ->
                    scope.launch {
                        if (jobs[appId] === job) {
                            updateProgress(app, progress)
                        }
                    }
                }
                CoreLogger.i(
                    TAG,
                    "下载协程完成 appId=$appId file=${file.absolutePath} bytes=${file.length()}",
                )
            } catch (cancelled: CancellationException) {
                // Catches pause and clear alike. After clearTasksLocked removes the map entry
                // first, the identity check fails and no paused state is written back.
                CoreLogger.w(TAG, "下载协程暂停 appId=$appId message=${cancelled.message.orEmpty()}")
                if (jobs[appId] === job) {
                    val current = progressMap[appId] ?: AppManagerDownloadProgressUiState(appId = appId)
                    updateProgress(
                        app,
                        current.copy(
                            status = AppManagerDownloadStatus.PAUSED,
                            message = appContext.getString(
                                R.string.manager_paused_click_to_continue
                            ),
                        )
                    )
                }
                // Rethrowing keeps the coroutine in the cancelled state.
                throw cancelled
            } catch (invalidPackage: AppManagerApkValidationException) {
                CoreLogger.e(
                    TAG,
                    "安装包校验失败 appId=$appId package=${app.packageName} version=${app.versionCode}",
                    invalidPackage,
                )
                // A rejected package is shown as fully downloaded, with total set to the
                // downloaded byte count and the validation-failed status.
                if (jobs[appId] === job) {
                    updateProgress(
                        app,
                        AppManagerDownloadProgressUiState(
                            appId = appId,
                            downloadedBytes = invalidPackage.downloadedBytes,
                            totalBytes = invalidPackage.downloadedBytes,
                            progressPercent = 100,
                            status = AppManagerDownloadStatus.APK_VALIDATION_FAILED,
                        )
                    )
                }
            } catch (failure: Throwable) {
                // Uses the request failure text when there is one, else the generic
                // download-failed string.
                val message = failure.requestFailureTextOrNull()?.resolve(appContext)
                    ?: appContext.getString(R.string.manager_apk_download_failed)
                CoreLogger.e(
                    TAG,
                    "下载协程失败 appId=$appId errorType=${failure::class.java.simpleName}",
                    failure,
                )
                if (jobs[appId] === job) {
                    val current = progressMap[appId]
                    updateProgress(
                        app,
                        (current ?: AppManagerDownloadProgressUiState(appId = appId))
                            .copy(
                                status = AppManagerDownloadStatus.FAILED,
                                message = message,
                            )
                    )
                }
            } finally {
                // Removes only this coroutine's own entry, then notifies observers so the
                // running-id set updates.
                if (jobs[appId] === job) {
                    jobs.remove(appId)
                    emitSnapshot()
                }
            }
        }
        jobs[appId] = job
        job.start()
    }
    /**
     * 判断指定应用是否已有活动下载协程。
     */
    fun isDownloading(appId: Long): Boolean = jobs[appId]?.isActive == true

    /**
     * 已提交后端安装但尚未确认的状态。
     */
    internal fun submittedFileIssue(appId: Long): AppManagerDownloadProgressUiState =
        AppManagerDownloadProgressUiState(
            appId = appId,
            progressPercent = 100,
            status = AppManagerDownloadStatus.INSTALL_UNCONFIRMED,
            message = appContext.getString(R.string.manager_backend_install_unconfirmed),
        )

    /**
     * 暂停当前下载。
     *
     * 复用进入暂停前的进度快照，只更新状态和展示文案。
     */
    fun pauseDownload(appId: Long) {
        val app = appSnapshots[appId]
        CoreLogger.i(
            TAG,
            "请求暂停下载 appId=$appId hasApp=${app != null} hasJob=${jobs[appId] != null}",
        )
        // Cancelling makes the coroutine's handler write the paused state as well. updateProgress
        // suppresses that duplicate because the status and message do not change.
        jobs[appId]?.cancel()
        // With known app data, the paused state is persisted through updateProgress.
        if (app != null) {
            val current = progressMap[appId] ?: AppManagerDownloadProgressUiState(appId = appId)
            updateProgress(
                app,
                current.copy(
                    status = AppManagerDownloadStatus.PAUSED,
                    message = appContext.getString(
                        R.string.manager_paused_click_to_continue
                    ),
                )
            )
            return
        }
        // Without app data, the paused state is kept in memory and emitted, but not saved.
        val current = progressMap[appId] ?: AppManagerDownloadProgressUiState(appId = appId)
        progressMap[appId] = current.copy(
            status = AppManagerDownloadStatus.PAUSED,
            message = appContext.getString(
                R.string.manager_paused_click_to_continue
            ),
        )
        emitSnapshot()
    }

    /**
     * 检查本地是否已有完成的 APK 文件。
     */
    suspend fun completedApkFile(app: AppManagerAppUiState): File? {
        // Holds the lock so a concurrent cleanup cannot remove the file during the check.
        val file = fileMaintenance.withLock {
            withContext(Dispatchers.IO) { downloadTask.completedApkFile(app) }
        }
        CoreLogger.i(
            TAG,
            "检查完成 APK appId=${app.id} exists=${file != null} path=${file?.absolutePath.orEmpty()}",
        )
        return file
    }

    /** 安装前校验缓存 APK，校验失败时把同一任务的已完成进度标记为校验失败。 */
    internal suspend fun completedApkFile(request: AppManagerInstallRequest): File? {
        return fileMaintenance.withLock {
            val file = withContext(Dispatchers.IO) {
                downloadTask.completedApkFile(request)
            }
            val app = appSnapshots[request.appId]
            // Marks the failure only when the request still matches the cached package and
            // version.
            if (
                file == null &&
                app != null &&
                app.packageName == request.packageName &&
                app.versionCode == request.versionCode
            ) {
                recordInvalidCachedApk(app)
            }
            file
        }
    }

    /** 安装前校验缓存 APK，并登记后端安装记录。 */
    internal suspend fun prepareBackendInstall(
        app: AppManagerAppUiState,
    ): File? {
        return fileMaintenance.withLock {
            val file = withContext(Dispatchers.IO) {
                // The install record is saved only for a file that passed the check. That path is
                // then protected from cache cleanup and from deletion during restore.
                downloadTask.completedApkFile(app)?.also { verified ->
                    AppManagerBackendInstallStore(appContext)
                        .save(app, verified.absolutePath)
                }
            }
            // A null file turns a matching completed progress into validation-failed.
            if (file == null) recordInvalidCachedApk(app)
            file
        }
    }

    /**
     * 缓存 APK 校验失败时，把仍属于同一任务的“已完成”进度改为校验失败。
     */
    private fun recordInvalidCachedApk(app: AppManagerAppUiState) {
        // Requires cached app data, a current progress entry, matching package, version and URL,
        // and a completed status.
        val appId = app.id ?: return
        val snapshot = appSnapshots[appId] ?: return
        val current = progressMap[appId]
        if (
            current != null &&
            snapshot.packageName == app.packageName &&
            snapshot.versionCode == app.versionCode &&
            snapshot.apk == app.apk &&
            current.status == AppManagerDownloadStatus.COMPLETED
        ) {
            updateProgress(
                app,
                current.copy(
                    status = AppManagerDownloadStatus.APK_VALIDATION_FAILED,
                    message = "",
                ),
            )
        }
    }

    /** 为仍属于同一任务且已下载完成的进度记录安装问题文案。 */
    internal fun recordInstallIssue(
        app: AppManagerAppUiState,
        message: String,
    ) {
        // Compares only version and URL with the cached app data, and requires a completed status.
        val appId = app.id ?: return
        val snapshot = appSnapshots[appId] ?: return
        val current = progressMap[appId]
        if (
            current != null &&
            snapshot.versionCode == app.versionCode &&
            snapshot.apk == app.apk &&
            current.status == AppManagerDownloadStatus.COMPLETED
        ) updateProgress(app, current.copy(message = message))
    }

    /**
     * 只在快照仍是同一包名、版本和下载地址时清理该应用的下载任务；
     * 已切换到新任务时保留新任务。
     */
    suspend fun clearTaskIfCurrent(app: AppManagerAppUiState) {
        fileMaintenance.withLock {
            // Because withLock is inline, these returns leave the method and still release the
            // lock.
            val appId = app.id ?: return
            val snapshot = appSnapshots[appId] ?: return
            if (
                snapshot.packageName != app.packageName ||
                snapshot.versionCode != app.versionCode ||
                snapshot.apk != app.apk
            ) return
            clearTasksLocked(setOf(appId))
        }
    }

    suspend fun clearTasks(appIds: Set<Long>) =
        fileMaintenance.withLock {
            clearTasksLocked(appIds)
        }

    /**
     * 清理指定应用的下载任务，调用方需已持有文件维护锁。
     */
    private suspend fun clearTasksLocked(appIds: Set<Long>) {
        if (appIds.isEmpty()) return

        // Collects app data before clearing. Ids with no cached app data have their records
        // removed but no files deleted.
        val apps = appIds.mapNotNull { appId -> appSnapshots[appId] }
        // 先移除进度并取消协程后通知页面，再到 IO 线程删除本地文件和任务记录。
        appIds.forEach { appId ->
            CoreLogger.i(TAG, "清理下载任务 appId=$appId")
            progressMap.remove(appId)
            // Removes the job entry before cancelling it, so the cancelled coroutine's identity
            // checks fail and it writes no paused state.
            jobs.remove(appId)?.cancel()
        }
        // Observers see the cleared state before any file deletion starts.
        emitSnapshot()
        withContext(Dispatchers.IO) {
            // Deletes files first, then task records, both on IO.
            apps.forEach { app -> downloadTask.clearDownload(app) }
            appIds.forEach { appId -> taskStore.removeTask(appId) }
        }
    }

    /** 统计可清理的缓存 APK，保护指定应用、未结束下载任务和后端安装记录对应的文件。 */
    suspend fun apkCleanupSummary(
        protectedIds: Set<Long>,
        protectSelfUpdate: Boolean,
    ): AppManagerApkCleanupUiState = fileMaintenance.withLock {
        // The protected set is computed under the lock, so it matches the jobs and files at the
        // time of the count.
        val protectedApps = protectedApkApps(protectedIds)
        withContext(Dispatchers.IO) {
            val activeProtectedPaths = protectedApps.mapTo(mutableSetOf()) {
                downloadTask.targetApkPath(it)
            }
            val installRecordPaths = AppManagerBackendInstallStore(appContext)
                .records()
                .map { it.path }

            // Protects the union of target paths for protected apps and paths with backend install
            // records.
            apkCleanup.summary(
                activeProtectedPaths + installRecordPaths,
                protectSelfUpdate,
            )
        }
    }

    /** 删除未受保护的缓存 APK，并移除对应应用的进度。 */
    suspend fun deleteCachedApks(
        protectedIds: Set<Long>,
        protectSelfUpdate: Boolean,
    ): AppManagerApkCleanupResult = fileMaintenance.withLock {
        val protectedApps = protectedApkApps(protectedIds)
        // Deletion uses the same protected set as apkCleanupSummary.
        val result = withContext(Dispatchers.IO) {
            val activeProtectedPaths = protectedApps.mapTo(mutableSetOf()) {
                downloadTask.targetApkPath(it)
            }
            val installRecordPaths = AppManagerBackendInstallStore(appContext)
                .records()
                .map { it.path }

            apkCleanup.delete(
                activeProtectedPaths + installRecordPaths,
                protectSelfUpdate,
            )
        }
        // Drops progress for apps whose APKs were deleted, then notifies observers.
        result.removedAppIds.forEach(progressMap::remove)
        emitSnapshot()
        result
    }

    /**
     * 需要保护缓存 APK 的应用：调用方指定的应用加上仍未结束的下载任务。
     */
    private fun protectedApkApps(protectedIds: Set<Long>): List<AppManagerAppUiState> {
        // Counts any job that is not yet completed, including jobs still cancelling.
        val runningIds = jobs
            .filterValues { job -> !job.isCompleted }
            .keys
        return (protectedIds + runningIds).mapNotNull { appId ->
            appSnapshots[appId]
        }
    }

    /**
     * The single write path for progress. Every update is stored in memory even when it is not
     * published.
     */
    internal fun updateProgress(
        app: AppManagerAppUiState,
        progress: AppManagerDownloadProgressUiState,
    ) {
        val appId = app.id ?: return
        // The previous value decides whether to persist and notify.
        val previous = progressMap.put(appId, progress)
        if (!shouldPublishProgress(previous, progress)) return
        // 只在可见进度变化时保存任务记录。
        try {
            // Runs saveTask on the caller's thread. A failure is logged, and observers are still
            // notified.
            taskStore.saveTask(app, progress, downloadTask.targetApkPath(app))
        } catch (error: Exception) {
            CoreLogger.e(TAG, "下载进度保存失败 appId=${app.id} progress=$progress", error)
        }
        if (shouldLogProgress(previous, progress)) {
            CoreLogger.d(
                TAG,
                "下载状态更新 appId=${app.id} status=${progress.status} percent=${progress.progressPercent} bytes=${progress.downloadedBytes}/${progress.totalBytes} message=${progress.message}",
            )
        }
        emitSnapshot()
    }

    /**
     * 仅在列表真实可见的状态、百分比或文案变化时通知页面。总大小从未知变有效也需刷新一次。
     */
    private fun shouldPublishProgress(
        previous: AppManagerDownloadProgressUiState?,
        next: AppManagerDownloadProgressUiState,
    ): Boolean =
        previous == null ||
            previous.status != next.status ||
            previous.progressPercent != next.progressPercent ||
            previous.message != next.message ||
            (previous.totalBytes <= 0L && next.totalBytes > 0L)

    /**
     * Logs every status change. While downloading, it logs only when the percent crosses a
     * multiple of ten: 37 to 41 logs, 41 to 49 does not.
     */
    private fun shouldLogProgress(
        previous: AppManagerDownloadProgressUiState?,
        next: AppManagerDownloadProgressUiState,
    ): Boolean {
        if (previous == null || previous.status != next.status) return true
        return next.status != AppManagerDownloadStatus.DOWNLOADING ||
            previous.progressPercent / PROGRESS_LOG_STEP != next.progressPercent / PROGRESS_LOG_STEP
    }

    /**
     * Copies both maps, so observers get a fixed view. The running set includes only jobs that are
     * not completed.
     */
    private fun currentSnapshot(): AppManagerDownloadSnapshot {
        return AppManagerDownloadSnapshot(
            progressMap.keys.toSet(),
            progressMap.toMap(),
            jobs.filterValues { job -> !job.isCompleted }.keys.toSet(),
        )
    }

    /**
     * Captures the state now but delivers it through the scope. Iterating over a copy lets a
     * listener unregister during delivery.
     */
    private fun emitSnapshot() {
        val snapshot = currentSnapshot()
        scope.launch {
            listeners.toList().forEach { listener -> listener(snapshot) }
        }
    }

    /**
     * Only INSTALLED counts as the latest version being installed.
     */
    private fun AppManagerInstallState.isAlreadyLatestInstalled(): Boolean =
        this == AppManagerInstallState.INSTALLED

    companion object {
        private const val TAG = "AppManagerDownload"
        private const val PROGRESS_LOG_STEP = 10

        /**
         * Volatile, so other threads see the instance once it is published.
         */
        @Volatile
        private var instance: AppManagerDownloadCoordinator? = null

        fun get(context: Context): AppManagerDownloadCoordinator {
            return instance ?: synchronized(this) {
                // Double-checked locking creates one instance. Contexts passed on later calls are
                // ignored.
                instance ?: AppManagerDownloadCoordinator(context).also { instance = it }
            }
        }
    }
}
