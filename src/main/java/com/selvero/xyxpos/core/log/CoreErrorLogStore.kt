/*
 * Keeps one error.txt in the app's files directory, appending timestamped, redacted entries. It
 * also records uncaught exceptions through a default handler installed by the first init.
 * appendError drops entries until init has stored the context. Writes are serialised on one lock;
 * before each write, low free space triggers pruning of xlog files, and an oversized or
 * space-starved log is reset with a restart line. A failed write is reported to storage
 * monitoring, and the file is then overwritten with a recovery line.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.os.Process
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.io.File
import java.util.Date
import java.util.Locale
import kotlin.io.appendText
import kotlin.io.writeText
import kotlin.system.exitProcess
import kotlin.text.Charsets

object CoreErrorLogStore {
    private const val ERROR_FILE_NAME = "error.txt"
    private const val LOW_SPACE_THRESHOLD_BYTES = 2L * 1024L * 1024L
    private const val MAX_ERROR_LOG_SIZE = 1024L * 1024L
    private const val MAX_SINGLE_ERROR_CHARS = 64 * 1024
    private const val XLOG_DIR_NAME = "xlog"

    /**
     * Volatile so the unlocked first check in init sees initialisation finished on another thread.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var sourceName: String = "unknown"

    @Volatile
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    private val writeLock = Any()

    @JvmStatic
    fun init(context: Context, source: String) {
        // The double check means concurrent callers install the crash handler once; later calls
        // with a different source are ignored.
        if (initialized) {
            return
        }

        synchronized(this) {
            if (initialized) {
                return
            }
            appContext = context.applicationContext
            sourceName = source
            installCrashHandler()
            initialized = true
        }
    }

    @JvmStatic
    fun getErrorLogFile(context: Context): File {
        return ensureErrorFile(context.applicationContext)
    }

    @JvmStatic
    fun appendError(tag: String, message: String, throwable: Throwable? = null) {
        // Before init no context is stored, so the entry is silently dropped.
        val context = appContext ?: return
        val now = Date()
        val timestamp = CoreDateTimeFormatter.format(
            now,
            "yyyy-MM-dd HH:mm:ss.SSS",
            Locale.US
        )
        val entry = buildString {
            append("[").append(timestamp).append("] ")
            append("[").append(sourceName).append("] ")
            append("[").append(tag).append("] ")
            append(CoreLogRedactor.redact(message))
            append('\n')
            if (throwable != null) {
                append(CoreLogRedactor.throwableSummary(throwable))
                append('\n')
            }
        }

        // The entry is built and trimmed outside the lock, so the locked section covers only file
        // access.
        val limitedEntry = limitSingleErrorSize(entry)

        synchronized(writeLock) {
            runCatching {
                val errorFile = ensureErrorFile(context)
                // Runs before the append so an oversized log is cleared first and the new entry
                // starts the fresh file.
                prepareForWrite(context, errorFile, timestamp)
                errorFile.appendText(limitedEntry, Charsets.UTF_8)
            }.onFailure { error ->
                CoreStorageSpaceMonitor.notifyLowSpace(
                    context,
                    "error_log_write_failed",
                    error
                )
                runCatching {
                    freeOldLogFiles(context)
                    val errorFile = ensureErrorFile(context)
                    // writeText overwrites, so the old log is replaced by this single recovery
                    // line.
                    errorFile.writeText(
                        "[$timestamp] [$sourceName] [$tag] error log write recovered after failure: ${CoreLogRedactor.redact(error.message.orEmpty())}\n",
                        Charsets.UTF_8
                    )
                }.onFailure { recoveryError ->
                    CoreStorageSpaceMonitor.notifyLowSpace(
                        context,
                        "error_log_recovery_failed",
                        recoveryError
                    )
                }
            }
        }
    }

    private fun installCrashHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler logs first, then hands off, so the entry is written before any earlier
        // handler ends the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            appendError(
                tag = "UncaughtException",
                message = "thread=${thread.name}, message=${throwable.message.orEmpty()}",
                throwable = throwable
            )
            val previous = previousHandler
            if (previous != null) {
                // The chained handler receives the sanitized throwable rather than the original.
                previous.uncaughtException(
                    thread,
                    CoreLogRedactor.sanitizedThrowableForExternalHandler(throwable)
                )
            } else {
                // With no earlier handler, the process kills itself, with exitProcess(10) as a
                // second exit path.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    private fun ensureErrorFile(context: Context): File {
        val errorFile = File(context.filesDir, ERROR_FILE_NAME)
        errorFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        // Creation failures are reported rather than thrown, so callers still get the File and a
        // later append or open fails on its own.
        if (!errorFile.exists()) {
            runCatching { errorFile.createNewFile() }.onFailure { error ->
                CoreStorageSpaceMonitor.notifyLowSpace(
                    context,
                    "error_log_create_file_failed",
                    error
                )
            }
        }
        return errorFile
    }

    private fun prepareForWrite(context: Context, errorFile: File, timestamp: String) {
        // If parentFile were null, free space counts as unlimited and no cleanup happens.
        val availableBytes = errorFile.parentFile?.usableSpace ?: Long.MAX_VALUE
        if (availableBytes < LOW_SPACE_THRESHOLD_BYTES) {
            CoreStorageSpaceMonitor.notifyLowSpace(
                context,
                "error_log_low_space"
            )
            freeOldLogFiles(context)
        }

        // A 1.5 MiB log, or under 2 MiB of free space, both replace the content with one restart
        // line before the new entry is appended.
        if (errorFile.exists() && (errorFile.length() > MAX_ERROR_LOG_SIZE || availableBytes < LOW_SPACE_THRESHOLD_BYTES)) {
            errorFile.writeText(
                "日志达到大小限制或磁盘空间不足，已从 $timestamp 重新记录\n",
                Charsets.UTF_8
            )
        }
    }

    private fun freeOldLogFiles(context: Context) {
        // Deletes every regular file in filesDir/xlog except the most recently modified one;
        // subdirectories are kept, and a missing directory gives null from listFiles, so nothing
        // is deleted.
        listOfNotNull(
            runCatching { File(context.filesDir, XLOG_DIR_NAME) }.getOrNull()
        ).distinctBy { file ->
            file.absolutePath
        }.forEach { directory ->
            directory.listFiles()
                ?.filter { it.isFile }
                ?.sortedBy { it.lastModified() }
                ?.dropLast(1)
                ?.forEach { file ->
                    runCatching { file.delete() }
                }
        }
    }

    /**
     * The limit counts UTF-16 chars, not bytes.
     */
    private fun limitSingleErrorSize(entry: String): String {
        if (entry.length <= MAX_SINGLE_ERROR_CHARS) {
            return entry
        }
        // A 70,000-char entry keeps its first 65,536 chars, followed by the truncation marker.
        return entry.take(MAX_SINGLE_ERROR_CHARS) + "\n...日志过长，已截断...\n"
    }
}
