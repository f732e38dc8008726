/*
 * Downloads an app's APK into a file named from its package and version, checks it with the
 * catalog trust verifier, and reports progress through a UI callback. download() first looks for a
 * valid file on the IO dispatcher. If there is none, it starts a resumable FileDownloader task and
 * suspends until a listener callback resumes or fails the coroutine, while a main-looper timeout
 * gives up if no byte count arrives in time. A finished file is verified again before COMPLETED is
 * reported. completedApkFile, snapshotProgress and clearDownload use the same file naming and
 * verification, so they agree on which file and download record belong to an app version.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.selvero.xyxpos.core.download.CoreDownloadListener
import com.selvero.xyxpos.core.download.CoreDownloadLog
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.core.packageinstall.CoreApkTrustVerifier
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import com.selvero.xyxpos.manager.bean.AppManagerInstallRequest
import com.liulishuo.filedownloader.BaseDownloadTask
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/*
 * App 管理安装链路使用的 APK 下载封装。
 *
 * 下载交给 FileDownloader 的断点续传能力，并通过进度状态推动 UI。
 */
class AppManagerApkDownloadTask(
    context: Context,
) {
    /**
     * The application context is kept instead of the passed one. It is used for strings, for the
     * download directory and for APK verification.
     */
    private val appContext = context.applicationContext

    /**
     * Returns the verified target file, or throws. A pause or a duplicate task throws
     * CancellationException, a listener error is rethrown, a timeout throws IllegalStateException,
     * and a finished file that fails verification throws AppManagerApkValidationException.
     * onProgress may be called from listener callbacks as well as from the calling coroutine.
     */
    suspend fun download(
        app: AppManagerAppUiState,
        onProgress: (AppManagerDownloadProgressUiState) -> Unit,
    ): File {
        // The URL must pass both transport policy checks, and only the resulting secureApkUrl is
        // used for logging, downloading and the task.
        val apkUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(app.apk, false)
        val secureApkUrl = CoreTransportSecurityPolicy.requireRemoteHttpUrl(apkUrl)
        // File existence, length and verification checks run on IO. The block yields the target
        // file plus its length when that file is already usable, or null otherwise.
        val (targetFile, verifiedApkBytes) = withContext(Dispatchers.IO) {
            val target = finalApkFile(app)
            val targetExists = target.exists()
            CoreDownloadLog.i(
                TAG,
                "准备下载 appId=${app.id} url=$secureApkUrl target=${target.absolutePath} exists=$targetExists bytes=${target.length()}",
            )
            // An already verified file is reused as is, and its length becomes both downloaded and
            // total bytes.
            val cachedApkBytes = if (isUsableApkFile(app, target)) {
                val verifiedBytes = target.length()
                CoreDownloadLog.i(TAG, "下载前发现目标 APK 已有效 appId=${app.id} bytes=$verifiedBytes")
                verifiedBytes
            } else {
                // An existing file that fails verification is cleared together with its download
                // record, so the new task does not resume into it.
                if (target.exists()) {
                    clearDownload(app)
                }
                target.parentFile?.mkdirs()
                null
            }
            target to cachedApkBytes
        }
        // A cached valid file skips the network entirely and is reported straight away as 100%
        // COMPLETED.
        if (verifiedApkBytes != null) {
            onProgress(completedProgress(app, verifiedApkBytes))
            return targetFile
        }

        // Suspends until completed() resumes with the task id, or until paused, error, warn or the
        // timeout resumes with an exception.
        val completedTaskId = suspendCancellableCoroutine<Int> { continuation ->
            var lastLoggedProgressBucket = -1
            // Becomes true once any callback reports a non-zero byte count or total, or on
            // completion. The timeout fires only while this is still false.
            var hasResolvedDownload = false
            // Set only by the timeout runnable. After it is set, every callback returns early
            // because the continuation has already been failed.
            var hasTimedOut = false
            // The handler only hosts the timeout runnable, so removeCallbacksAndMessages(null) in
            // the callbacks cancels that timeout.
            val mainHandler = Handler(Looper.getMainLooper())

            // A pending callback with 0/0 leaves the download unresolved, so the timeout can still
            // fire.
            fun markDownloadResolved(soFarBytes: Long, totalBytes: Long) {
                if (soFarBytes > 0L || totalBytes > 0L) {
                    hasResolvedDownload = true
                }
            }

            fun logProgressCallback(callback: String, task: BaseDownloadTask?, soFarBytes: Long, totalBytes: Long) {
                val percent = if (totalBytes > 0L) {
                    ((soFarBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                } else {
                    0
                }
                // Throttles progress logging to one line per 10% bucket. For example, 37% falls in
                // bucket 3; later progress at 38% and 39% is skipped until 40% moves to bucket 4.
                // Pending callbacks always log and reset the bucket.
                val progressBucket = percent / PROGRESS_LOG_STEP
                if (callback == CALLBACK_PROGRESS && progressBucket == lastLoggedProgressBucket) return
                lastLoggedProgressBucket = progressBucket
                CoreDownloadLog.d(
                    TAG,
                    "FileDownloader回调 callback=$callback appId=${app.id} taskId=${task?.id ?: 0} status=${task?.status?.toInt() ?: 0} bytes=$soFarBytes/$totalBytes percent=$percent speed=${task?.speed ?: 0}",
                )
            }

            val listener = object : CoreDownloadListener() {
                override fun pending(task: BaseDownloadTask?, soFarBytes: Long, totalBytes: Long) {
                    if (hasTimedOut) return
                    markDownloadResolved(soFarBytes, totalBytes)
                    CoreDownloadLog.i(
                        TAG,
                        "FileDownloader pending appId=${app.id} taskId=${task?.id ?: 0} bytes=$soFarBytes/$totalBytes path=${task?.targetFilePath.orEmpty()}",
                    )
                    logProgressCallback(CALLBACK_PENDING, task, soFarBytes, totalBytes)
                    // Pending is reported to the UI as DOWNLOADING with the bytes known so far.
                    onProgress(progress(app, soFarBytes, totalBytes, AppManagerDownloadStatus.DOWNLOADING))
                }

                override fun progress(task: BaseDownloadTask?, soFarBytes: Long, totalBytes: Long) {
                    if (hasTimedOut) return
                    markDownloadResolved(soFarBytes, totalBytes)
                    logProgressCallback(CALLBACK_PROGRESS, task, soFarBytes, totalBytes)
                    onProgress(progress(app, soFarBytes, totalBytes, AppManagerDownloadStatus.DOWNLOADING))
                }

                override fun completed(task: BaseDownloadTask?) {
                    if (hasTimedOut) return
                    hasResolvedDownload = true
                    // Success cancels the pending timeout before resuming.
                    mainHandler.removeCallbacksAndMessages(null)
                    // The isActive check avoids resuming a continuation that was already cancelled
                    // or failed. A null task resumes with id 0.
                    if (continuation.isActive) {
                        continuation.resume(task?.id ?: 0)
                    }
                }

                // A pause ends the download as a CancellationException, not an error, and the UI
                // gets PAUSED with a click-to-continue message. If the pause came from coroutine
                // cancellation, the UI still gets the message but the inactive continuation is
                // left untouched.
                override fun paused(task: BaseDownloadTask?, soFarBytes: Long, totalBytes: Long) {
                    if (hasTimedOut) {
                        CoreDownloadLog.w(TAG, "FileDownloader paused ignored after timeout appId=${app.id} taskId=${task?.id ?: 0}")
                        return
                    }
                    mainHandler.removeCallbacksAndMessages(null)
                    CoreDownloadLog.w(TAG, "FileDownloader paused appId=${app.id} taskId=${task?.id ?: 0} bytes=$soFarBytes/$totalBytes")
                    onProgress(
                        progress(
                            app,
                            soFarBytes,
                            totalBytes,
                            AppManagerDownloadStatus.PAUSED,
                            appContext.getString(R.string.manager_paused_click_to_continue),
                        ),
                    )
                    if (continuation.isActive) {
                        continuation.resumeWithException(CancellationException("APK 下载已暂停"))
                    }
                }

                override fun error(task: BaseDownloadTask?, e: Throwable?) {
                    if (hasTimedOut) {
                        CoreDownloadLog.w(TAG, "FileDownloader error ignored after timeout appId=${app.id} taskId=${task?.id ?: 0} message=${e?.message.orEmpty()}")
                        return
                    }
                    mainHandler.removeCallbacksAndMessages(null)
                    CoreDownloadLog.e(TAG, "FileDownloader error appId=${app.id} taskId=${task?.id ?: 0} status=${task?.status?.toInt() ?: 0} message=${e?.message.orEmpty()}", e)
                    if (continuation.isActive) {
                        // A null throwable from the downloader is replaced with a generic
                        // IllegalStateException, so the coroutine always fails with a non-null
                        // cause.
                        continuation.resumeWithException(e ?: IllegalStateException("APK 下载失败"))
                    }
                }

                // Warn is treated like a duplicate-task signal and ends this call with a
                // CancellationException instead of waiting on the other task.
                override fun warn(task: BaseDownloadTask?) {
                    if (hasTimedOut) {
                        CoreDownloadLog.w(TAG, "FileDownloader warn ignored after timeout appId=${app.id} taskId=${task?.id ?: 0}")
                        return
                    }
                    mainHandler.removeCallbacksAndMessages(null)
                    CoreDownloadLog.w(TAG, "FileDownloader warn appId=${app.id} taskId=${task?.id ?: 0} status=${task?.status?.toInt() ?: 0} running=${task?.isRunning == true}")
                    if (continuation.isActive) {
                        continuation.resumeWithException(CancellationException("APK 下载任务已存在"))
                    }
                }
            }

            // The task is keyed by URL and target path, tagged "app-manager:<id>", retries twice
            // on its own, and reports progress at most 200 times with at least 300 ms between
            // callbacks.
            val task = CoreDownloadManager.resumable(
                secureApkUrl,
                targetFile.absolutePath,
                "app-manager:${app.id}",
                listener,
            )
                .setAutoRetryTimes(AUTO_RETRY_TIMES)
                .setCallbackProgressTimes(PROGRESS_CALLBACK_TIMES)
                .setCallbackProgressMinInterval(PROGRESS_CALLBACK_INTERVAL_MILLIS)
            lateinit var pendingTimeoutRunnable: Runnable
            // Runs 15 s after start on the main looper. hasTimedOut is set before task.pause(), so
            // a paused callback caused by that pause is ignored instead of emitting PAUSED or
            // resuming a second time.
            pendingTimeoutRunnable = Runnable {
                if (!continuation.isActive || hasResolvedDownload) return@Runnable
                hasTimedOut = true
                CoreDownloadLog.w(TAG, "下载响应超时 appId=${app.id} taskId=${task.id} timeout=${PENDING_TIMEOUT_MILLIS}ms url=$secureApkUrl")
                task.pause()
                continuation.resumeWithException(IllegalStateException("下载源响应超时，请检查网络或更换下载源"))
            }
            // Cancelling the coroutine removes the timeout and pauses the task, which leaves its
            // record in place for a later resume.
            continuation.invokeOnCancellation {
                mainHandler.removeCallbacks(pendingTimeoutRunnable)
                CoreDownloadLog.w(TAG, "协程取消，暂停 FileDownloader appId=${app.id} taskId=${task.id}")
                task.pause()
            }
            val taskId = task.start()
            // The timeout is posted only after start(), so the 15 s window counts from when the
            // task is started.
            mainHandler.postDelayed(pendingTimeoutRunnable, PENDING_TIMEOUT_MILLIS)
            CoreDownloadLog.i(TAG, "FileDownloader start appId=${app.id} taskId=$taskId path=${task.targetFilePath} url=$secureApkUrl")
        }
        // The completed progress uses the real file length, not the downloader's reported total.
        val completed = withContext(Dispatchers.IO) {
            val fileProgress = completedProgress(app, targetFile.length())
            CoreDownloadLog.i(TAG, "FileDownloader completed appId=${app.id} taskId=$completedTaskId fileBytes=${fileProgress.totalBytes} path=${targetFile.absolutePath}")
            fileProgress
        }
        // 下载完成和安装完成不是同一个语义：进度保持 100%，状态先落到“校验 APK”。
        onProgress(completed.copy(status = AppManagerDownloadStatus.VERIFYING_APK))
        // The downloaded file goes through the same trust and version check as a cached file, so a
        // wrong package or version never reaches COMPLETED.
        withContext(Dispatchers.IO) {
            if (!isUsableApkFile(app, targetFile)) {
                CoreDownloadLog.e(TAG, "下载完成但 APK 校验失败 appId=${app.id} package=${app.packageName} version=${app.versionCode} file=${targetFile.absolutePath}")
                val validationError = AppManagerApkValidationException(completed.totalBytes)
                // A failed cleanup is attached as a suppressed exception so the validation error
                // is still the one thrown. Cancellation is rethrown unchanged.
                try {
                    clearDownload(app)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    validationError.addSuppressed(error)
                }
                throw validationError
            }
        }
        // The final COMPLETED state is sent only after verification succeeds.
        onProgress(completed)
        return targetFile
    }

    /**
     * Returns the verified APK for this app version, or null when it is missing or fails
     * verification.
     */
    fun completedApkFile(app: AppManagerAppUiState): File? =
        completedApkFile(
            appId = app.id,
            packageName = app.packageName,
            versionCode = app.versionCode,
            file = finalApkFile(app),
        )

    /**
     * The file name comes from request.packageName alone, without the displayName or id fallback
     * used for AppUiState.
     */
    internal fun completedApkFile(request: AppManagerInstallRequest): File? =
        completedApkFile(
            appId = request.appId,
            packageName = request.packageName,
            versionCode = request.versionCode,
            file = finalApkFile(request.packageName, request.versionCode),
        )

    private fun completedApkFile(appId: Long?, packageName: String, versionCode: Long, file: File): File? {
        val usable = isUsableApkFile(appId, packageName, versionCode, file)
        CoreDownloadLog.i(TAG, "完成文件校验 appId=$appId valid=$usable exists=${file.exists()} bytes=${file.length()} path=${file.absolutePath}")
        return file.takeIf { usable }
    }

    /**
     * versionCode can be overridden to name another version's file, for example to clear an older
     * download.
     */
    fun targetApkPath(
        app: AppManagerAppUiState,
        versionCode: Long = app.versionCode,
    ): String = finalApkFile(app, versionCode).absolutePath

    fun clearDownload(
        app: AppManagerAppUiState,
        versionCode: Long = app.versionCode,
    ) {
        clearDownload(app.apk, targetApkPath(app, versionCode))
    }

    fun clearDownload(
        apkUrl: String,
        targetPath: String,
    ) {
        // Blank input does nothing, since no download id or file can be derived from it.
        if (apkUrl.isBlank() || targetPath.isBlank()) return
        val downloadId = CoreDownloadManager.downloadId(apkUrl, targetPath)
        val cleared = CoreDownloadManager.clear(downloadId, targetPath)
        CoreDownloadLog.i(TAG, "清理下载断点 downloadId=$downloadId cleared=$cleared target=$targetPath url=$apkUrl")
        // If the manager reports nothing cleared, the final file and FileDownloader's ".temp" file
        // are deleted directly. Delete results are not checked.
        if (!cleared) {
            val target = File(targetPath)
            if (target.exists()) {
                target.delete()
            }
            val temp = File("$targetPath.temp")
            if (temp.exists()) {
                temp.delete()
            }
        }
    }

    /**
     * Rebuilds a progress state without starting a download. A verified file gives COMPLETED.
     * Otherwise a recoverable partial download gives PAUSED, and nothing recoverable gives null.
     */
    fun snapshotProgress(
        app: AppManagerAppUiState,
        storedProgress: AppManagerDownloadProgressUiState? = null,
        preserveSubmittedFile: Boolean = false,
    ): AppManagerDownloadProgressUiState? {
        val apkFile = finalApkFile(app)
        if (isUsableApkFile(app, apkFile)) {
            return completedProgress(app, apkFile.length())
        }
        if (preserveSubmittedFile) {
            // 已提交安装的文件不可用时，不回退到下载断点或临时文件。
            return null
        }
        // An unusable final file is cleared together with its download record before the record is
        // read.
        if (apkFile.exists()) {
            clearDownload(app)
        }
        val downloadId = CoreDownloadManager.downloadId(app.apk, apkFile.absolutePath)
        // A failing lookup counts as 0 bytes instead of aborting the snapshot.
        val dbSoFar = runCatching { CoreDownloadManager.getSoFar(downloadId) }.getOrDefault(0L)
        val dbTotal = runCatching { CoreDownloadManager.getTotal(downloadId) }.getOrDefault(0L)
        val tempFileSize = tempApkFile(app).length()
        // The manager's record is what a resume continues from; the temp file's length counts only
        // without one, since FileDownloader pre-allocates the temp file to the full length.
        val recoverableBytes = dbSoFar.takeIf { it > 0L } ?: tempFileSize
        CoreDownloadLog.i(TAG, "读取断点 appId=${app.id} downloadId=$downloadId db=$dbSoFar/$dbTotal temp=$tempFileSize stored=${storedProgress?.downloadedBytes ?: 0L}/${storedProgress?.totalBytes ?: 0L}")
        if (recoverableBytes <= 0L) return null
        // Example: the record has soFar 0 and total 0, the temp file is 5,000,000 bytes, and the
        // stored total is 8,000,000. recoverableTotal is 8,000,000, and normalizedTotal stays
        // 8,000,000, so the result is 62% PAUSED. If only the bytes were known, total 0 gives 0%.
        val recoverableTotal = maxOf(dbTotal, storedProgress?.totalBytes?.takeIf { it > 0L } ?: 0L)
        val normalizedTotal = if (recoverableTotal > 0L) maxOf(recoverableTotal, recoverableBytes) else 0L
        return progress(
            app = app,
            downloadedBytes = recoverableBytes,
            totalBytes = normalizedTotal,
            status = AppManagerDownloadStatus.PAUSED,
            message = appContext.getString(R.string.manager_paused_click_to_continue),
        )
    }

    private fun finalApkFile(
        app: AppManagerAppUiState,
        versionCode: Long = app.versionCode,
    ): File {
        // Falls back from packageName to displayName and then to "app_<id>" when the earlier ones
        // are blank.
        val fileName = (app.packageName.ifBlank { app.displayName.ifBlank { "app_${app.id}" } })
        return finalApkFile(fileName, versionCode)
    }

    private fun finalApkFile(packageName: String, versionCode: Long): File {
        // Characters other than letters, digits, dot, underscore and hyphen become "_", and
        // negative versions become 0. For example, "com.a b" with version -1 gives
        // "com.a_b_0.apk".
        val cleanFileName = packageName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(downloadDir(), "${cleanFileName}_${versionCode.coerceAtLeast(0L)}.apk")
    }

    private fun tempApkFile(app: AppManagerAppUiState): File {
        return File("${finalApkFile(app).absolutePath}.temp")
    }

    private fun isUsableApkFile(app: AppManagerAppUiState, file: File): Boolean {
        return isUsableApkFile(app.id, app.packageName, app.versionCode, file)
    }

    private fun isUsableApkFile(
        appId: Long?,
        packageName: String,
        versionCode: Long,
        file: File,
    ): Boolean {
        // A missing or empty file is rejected before the verifier is called.
        if (!file.exists() || file.length() <= 0L) return false
        val verifyResult = CoreApkTrustVerifier.verifyCatalogApk(
            context = appContext,
            apkPath = file.absolutePath,
            expectedPackageName = packageName,
        )
        if (!verifyResult.trusted) {
            CoreDownloadLog.e(TAG, "APK 安装信任校验失败，拒绝安装 appId=$appId package=${verifyResult.packageName} reason=${verifyResult.reason}")
            return false
        }
        val trustedVersionCode = verifyResult.versionCode
        // A versionCode of 0 or less skips the version comparison, so only package trust is
        // checked.
        if (versionCode > 0L && trustedVersionCode != versionCode) {
            CoreDownloadLog.e(TAG, "APK 与发布版本不匹配，拒绝安装 appId=$appId remote=$versionCode apk=$trustedVersionCode")
            return false
        }
        return true
    }

    private fun downloadDir(): File {
        // Uses the app-specific external directory "apk", or internal filesDir/apk when external
        // storage is unavailable.
        return appContext.getExternalFilesDir(DOWNLOAD_DIR_NAME) ?: File(appContext.filesDir, DOWNLOAD_DIR_NAME)
    }

    private fun progress(
        app: AppManagerAppUiState,
        downloadedBytes: Long,
        totalBytes: Long,
        status: AppManagerDownloadStatus,
        message: String = "",
    ): AppManagerDownloadProgressUiState {
        // The percent is floored and clamped. For example, 3/4 gives 75, an oversized count caps
        // at 100, and an unknown total of 0 gives 0.
        val normalizedPercent = if (totalBytes > 0L) {
            ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
        } else {
            0
        }
        // requireNotNull throws IllegalArgumentException when app.id is null, so every progress
        // state carries an id.
        return AppManagerDownloadProgressUiState(
            appId = requireNotNull(app.id),
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            progressPercent = normalizedPercent,
            status = status,
            message = message,
        )
    }

    /**
     * Completed states always show 100% with downloaded and total both equal to the file length.
     */
    private fun completedProgress(
        app: AppManagerAppUiState,
        fileLength: Long,
    ): AppManagerDownloadProgressUiState {
        return AppManagerDownloadProgressUiState(
            appId = requireNotNull(app.id),
            downloadedBytes = fileLength,
            totalBytes = fileLength,
            progressPercent = 100,
            status = AppManagerDownloadStatus.COMPLETED,
        )
    }

    private companion object {
        const val TAG = "AppManagerDownload"
        const val DOWNLOAD_DIR_NAME = "apk"
        /**
         * The window in which the downloader must report any byte count or total before download()
         * fails.
         */
        const val PENDING_TIMEOUT_MILLIS = 15_000L
        const val AUTO_RETRY_TIMES = 2
        /**
         * Passed to the task as the progress callback count, together with the 300 ms minimum
         * interval.
         */
        const val PROGRESS_CALLBACK_TIMES = 200
        const val PROGRESS_CALLBACK_INTERVAL_MILLIS = 300
        /**
         * The width of a progress log bucket in percent.
         */
        const val PROGRESS_LOG_STEP = 10
        const val CALLBACK_PENDING = "pending"
        const val CALLBACK_PROGRESS = "progress"
    }
}
