/*
 * Stages a downloaded APK into a PackageInstaller session and tracks each attempt through a
 * journaled CoreAppInstallRecord. prepare/prepareVerified either resume a matching journal record
 * or abandon its stale session and write a fresh one. install then copies the file into a session,
 * moves the record through STAGING and SUBMITTED in the journal, and commits with a broadcast to
 * CoreAppInstallResultReceiver. The fields liveAttempt, liveRecord, liveSource and confirmation
 * describe the attempt in progress, and finish clears them. reconcile compares the running app's
 * version, base APK size and digest with a record to mark it INSTALLED.
 */
package com.selvero.xyxpos.core.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object CoreAppPackageInstaller {

    /**
     * showConfirmation compares this token by reference (===), so an equal but newer token still
     * counts as a different confirmation.
     */
    private data class ConfirmationToken(val record: CoreAppInstallRecord, val intent: Intent)
    /**
     * All fields are strings and compared by data-class equality; any change in path, size,
     * modification time, version or expected digest forces a new digest in reconcile.
     */
    private data class InstalledIdentity(
        val sourcePath: String,
        val sourceLength: String,
        val sourceModified: String,
        val version: String,
        val sha256: String
    )

    /**
     * Only the dismiss callback built in showConfirmation or finish clear this, and only when it
     * still holds the matching token or attempt.
     */
    private var confirmation: ConfirmationToken? = null
    /**
     * Last identity whose digest matched, so an unchanged APK is hashed once.
     */
    @Volatile private var confirmedIdentity: InstalledIdentity? = null
    /**
     * Set when install starts; together with liveRecord.sessionId it identifies the attempt in
     * progress.
     */
    @Volatile private var liveAttempt: String? = null
    /**
     * Replaced at each journal transition in install, so it carries the latest sessionId and
     * state.
     */
    @Volatile internal var liveRecord: CoreAppInstallRecord? = null
    private var liveSource: CoreAppUpdateSource? = null

    /**
     * Both must match. A record that still has its pre-staging sessionId is not live once install
     * has stored the created session.
     */
    fun isLive(record: CoreAppInstallRecord): Boolean =
        liveAttempt == record.attempt && liveRecord?.sessionId == record.sessionId

    fun activeInstallation(): Pair<CoreAppInstallRecord, CoreAppUpdateSource?>? =
        liveRecord?.let { it to liveSource }

    /**
     * A null sessionId matches any session. Live state and confirmation are checked separately, so
     * either can be cleared without the other.
     */
    fun finish(attempt: String, sessionId: Int? = null) {
        if (liveAttempt == attempt && (sessionId == null || liveRecord?.sessionId == sessionId)) {
            liveAttempt = null
            liveRecord = null
            liveSource = null
        }
        if (confirmation?.record?.attempt == attempt &&
            (sessionId == null || confirmation?.record?.sessionId == sessionId)) {
            confirmation = null
        }
    }

    fun confirmWhenForeground(record: CoreAppInstallRecord, intent: Intent) {
        // Refreshes liveRecord only for the attempt in progress, so a record from another attempt
        // never replaces it.
        if (isLive(record)) liveRecord = record
        confirmation = ConfirmationToken(record, intent)
        showConfirmation()
    }

    fun showConfirmation() {
        // With no pending token this does nothing.
        val token = confirmation ?: return
        // The lambdas let the authority ask whether this token is still current and clear it only
        // if no newer confirmation replaced it; the source is passed only for the live attempt.
        CoreAppInstallConfirmationAuthority.show(
            token.record,
            token.intent,
            liveSource.takeIf { isLive(token.record) },
            { confirmation === token },
            { if (confirmation === token) confirmation = null }
        )
    }

    /**
     * 在 IO 线程上校验并准备安装记录。
     */
    suspend fun prepare(
        context: Context,
        info: CoreAppUpdateInfo,
        file: File,
        host: Boolean
    ): CoreAppInstallRecord = withContext(Dispatchers.IO) {
        prepareVerified(context, info, file, host)
    }

    /**
     * Blocking: it may hash the file, read the journal and query the installer, which is why
     * prepare runs it on Dispatchers.IO.
     */
    fun prepareVerified(
        context: Context,
        info: CoreAppUpdateInfo,
        file: File,
        host: Boolean
    ): CoreAppInstallRecord {
        // An empty expected digest is replaced by one computed from the file; a supplied one is
        // used as-is and compared case-insensitively.
        val digest = info.sha256.ifEmpty { CoreAppInstallJournal.digest(file) }
        val resumable = CoreAppInstallJournal.read(context)
        val source = info.source
        // Every field must match. Because && binds tighter than ||, READY resumes directly, while
        // SUBMITTED or WAITING_USER resume only if the system still has the session. A file one
        // byte longer than recorded gives a new record.
        if (resumable != null &&
            resumable.packageName == info.packageName &&
            resumable.version == info.versionName &&
            resumable.sha256.equals(digest, true) &&
            resumable.scope == source?.resumeScope &&
            resumable.host == host &&
            resumable.path == file.canonicalPath &&
            resumable.length == file.length() &&
            (resumable.state == CoreAppInstallState.READY ||
                resumable.state in setOf(
                    CoreAppInstallState.SUBMITTED,
                    CoreAppInstallState.WAITING_USER
                ) &&
                context.packageManager.packageInstaller
                    .getSessionInfo(resumable.sessionId) != null)
        ) return resumable

        // 新摘要/来源不能复用旧 Session；只释放已明确属于本监督链且未确认成功的会话。
        resumable?.takeIf { it.sessionId >= 0 && it.state != CoreAppInstallState.INSTALLED }?.let {
            // A failure to abandon is only logged; a new record is still created.
            try {
                if (context.packageManager.packageInstaller.getSessionInfo(it.sessionId) != null) {
                    context.packageManager.packageInstaller.abandonSession(it.sessionId)
                }
            } catch (error: Exception) {
                CoreLogger.e(
                    "CoreAppUpdate",
                    "\u6e05\u7406\u4e0a\u8f6e\u672a\u63d0\u4ea4\u5b89\u88c5\u4f1a\u8bdd\u5931\u8d25 record=${it.json()}",
                    error
                )
            }
        }
        // Each new record gets a random UUID as its attempt id.
        return CoreAppInstallRecord(
            info.packageName,
            info.versionName,
            file.canonicalPath,
            file.length(),
            digest,
            source?.resumeScope,
            host,
            UUID.randomUUID().toString()
        ).also {
            // If the path check throws, nothing is written to the journal.
            CoreAppInstallJournal.requirePrivatePath(context, it)
            CoreAppInstallJournal.write(context, it)
        }
    }

    /**
     * 将记录对应的 APK 写入 PackageInstaller 会话并提交；提交前失败时释放本次创建的会话并把记录标记为失败。
     */
    suspend fun install(
        context: Context,
        record: CoreAppInstallRecord,
        source: CoreAppUpdateSource?,
        beforeCommit: suspend () -> Unit
    ) {
        // Live state is set before any work, so confirmations and finish calls for this attempt
        // match even during staging.
        liveAttempt = record.attempt
        liveRecord = record
        liveSource = source
        val installer = context.packageManager.packageInstaller
        // Written inside the IO blocks and read in the catch block to decide whether to abandon
        // the session and mark the record failed.
        val createdSession = AtomicInteger(-1)
        val committed = AtomicBoolean(false)
        // Captured so the copy loop checks the caller's job for cancellation.
        val execution = coroutineContext
        try {
            val staged = withContext(Dispatchers.IO) {
                // requireCurrent may throw to stop the install when the source is no longer
                // current.
                source?.requireCurrent?.invoke()
                if (record.sessionId >= 0 &&
                    installer.getSessionInfo(record.sessionId) != null &&
                    record.state in setOf(
                        CoreAppInstallState.SUBMITTED,
                        CoreAppInstallState.WAITING_USER
                    )
                ) {
                    // 会话仍存在且已提交或等待用户时直接复用，不重复写入。
                    createdSession.set(record.sessionId)
                    return@withContext record
                }
                // The session is bound to the record's package name and declared size.
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                )
                params.setAppPackageName(record.packageName)
                params.setSize(record.length)
                // From Android S, the session always asks the user to confirm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    )
                }
                val sessionId = installer.createSession(params)
                createdSession.set(sessionId)
                val next = record.copy(sessionId = sessionId, state = CoreAppInstallState.STAGING)
                // If the journal no longer holds this exact record, replace returns false and
                // check throws, which sends control to the catch block that abandons the new
                // session.
                check(CoreAppInstallJournal.replace(context, record, next)) {
                    "APP_UPDATE_INSTALL_RECORD_REPLACED"
                }
                liveRecord = next
                installer.openSession(sessionId).use { current ->
                    current.openWrite("base.apk", 0, record.length).use { output ->
                        File(record.path).inputStream().use { input ->
                            val buffer = ByteArray(128 * 1024)
                            while (true) {
                                execution.ensureActive()
                                source?.requireCurrent?.invoke()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                        }
                        // Flushes the written bytes to the session before the stream closes.
                        current.fsync(output)
                    }
                }
                next
            }
            // Runs on the caller's dispatcher after staging and before commit; if it throws, the
            // staged session is abandoned.
            beforeCommit()
            source?.requireCurrent?.invoke()
            withContext(Dispatchers.IO) {
                // SUBMITTED is journaled before commit; if commit then throws, the catch block
                // still marks the record FAILED.
                val submittedRecord = staged.copy(state = CoreAppInstallState.SUBMITTED)
                check(CoreAppInstallJournal.replace(context, staged, submittedRecord)) {
                    "APP_UPDATE_INSTALL_RECORD_REPLACED"
                }
                liveRecord = submittedRecord
                // The sessionId request code and the attempt in the data URI give each attempt its
                // own PendingIntent. It is mutable on S and later so the installer can add result
                // extras.
                val broadcast = PendingIntent.getBroadcast(
                    context,
                    submittedRecord.sessionId,
                    Intent(context, CoreAppInstallResultReceiver::class.java)
                        .setData(Uri.parse("app-update://installation/${submittedRecord.attempt}")),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE else 0)
                )
                installer.openSession(submittedRecord.sessionId)
                    .use { it.commit(broadcast.intentSender) }
                // From here a later exception neither abandons the session nor marks the record
                // failed.
                committed.set(true)
                CoreLogger.i(
                    "CoreAppUpdate",
                    "\u5b89\u88c5\u5df2\u4ea4\u7cfb\u7edf\uff0c\u7b49\u5f85\u771f\u5b9e\u7ed3\u679c record=${submittedRecord.json()}"
                )
            }
        } catch (error: Throwable) {
            // Uses the session created or reused in this call if any, otherwise the record's own,
            // so finish matches the current liveRecord.
            if (!committed.get()) {
                val pendingSession = createdSession.get()
                finish(record.attempt, pendingSession.takeIf { it >= 0 } ?: record.sessionId)
            }
            // NonCancellable lets cleanup run even when the failure was a cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                val pendingSession = createdSession.get()
                // A reused session was also stored in createdSession, so it is abandoned as well
                // on failure.
                if (!committed.get() && pendingSession >= 0) {
                    try {
                        installer.abandonSession(pendingSession)
                    } catch (abandonError: Exception) {
                        CoreLogger.e(
                            "CoreAppUpdate",
                            "\u91ca\u653e\u672a\u63d0\u4ea4\u5b89\u88c5\u4f1a\u8bdd\u5931\u8d25 session=$pendingSession record=${record.json()}",
                            abandonError
                        )
                    }
                }
                if (committed.get()) return@withContext
                // INSTALLED, CANCELLED and FAILED records are left unchanged; any other state
                // becomes FAILED with the error text.
                CoreAppInstallJournal.updateSession(
                    context,
                    record.attempt,
                    pendingSession.takeIf { it >= 0 } ?: record.sessionId
                ) {
                    if (it.state in setOf(
                            CoreAppInstallState.INSTALLED,
                            CoreAppInstallState.CANCELLED,
                            CoreAppInstallState.FAILED
                        )) {
                        it
                    } else {
                        it.copy(
                            state = CoreAppInstallState.FAILED,
                            message = error.toString()
                        )
                    }
                }
            }
            throw error
        }
    }

    /**
     * Produces versionName, a dot, then the version code. For example, "1.4" with code 42 gives
     * "1.4.42". reconcile compares this string with record.version.
     */
    fun installedVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        return "${info.versionName}.$code"
    }

    fun reconcile(context: Context, record: CoreAppInstallRecord): CoreAppInstallRecord {
        val current = installedVersion(context)
        // The base APK of the running app.
        val source = File(context.packageManager.getApplicationInfo(context.packageName, 0).sourceDir)
        // Cheap checks first; the digest is computed only when version and size already match.
        if (current != record.version || source.length() != record.length) return record
        // 以路径、大小、修改时间、版本和摘要缓存已校验的身份，避免重复计算当前 APK 的摘要。
        val sourceTime = source.lastModified()
        val currentIdentity = InstalledIdentity(
            source.path,
            source.length().toString(),
            sourceTime.toString(),
            current,
            record.sha256
        )
        if (confirmedIdentity != currentIdentity) {
            val digest = CoreAppInstallJournal.digest(source)
            // On a mismatch the cache is left unchanged, so the next call hashes again.
            if (!digest.equals(record.sha256, true)) return record
            confirmedIdentity = currentIdentity
        }
        // A record already INSTALLED is returned as-is. Otherwise the journal is updated, and if
        // updateSession returns null the input record is returned.
        return if (record.state == CoreAppInstallState.INSTALLED) {
            record
        } else {
            CoreAppInstallJournal.updateSession(
                context,
                record.attempt,
                record.sessionId
            ) { it.copy(state = CoreAppInstallState.INSTALLED, message = "") }
                ?: record
        }
    }
}
