/*
 * Routes app logging through XLog once init succeeds, and through android.util.Log before that or
 * when XLog setup throws. init builds one file printer under filesDir/xlog and a shared network
 * console printer, sets initialized, then prunes the directory on a background IO scope. d, i, w,
 * e and network redact through CoreLogRedactor (network may keep raw text), and some of them drop
 * messages by tag or debug state. Each then picks XLog or Log by reading the volatile initialized
 * flag, so callers may log before or during init.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.util.Log
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.PatternFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.PrinterSet
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import java.io.File
import kotlin.comparisons.compareBy
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CoreLogger {
    private const val DEFAULT_TAG = "OrderSystem"
    private const val LOG_DIR = "xlog"
    /**
     * 2 MiB (2,097,152 bytes) per log file before FileSizeBackupStrategy2 rolls it, keeping at
     * most LOG_BACKUP_COUNT backups.
     */
    private const val LOG_MAX_SIZE = 2L * 1024 * 1024
    private const val LOG_BACKUP_COUNT = 3
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000, used by XLog's clean
     * strategy and by the age pass in pruneLogDirectory.
     */
    private const val LOG_KEEP_MILLIS = 3L * 24 * 60 * 60 * 1000
    /**
     * 12 MiB (12,582,912 bytes) cap on the whole directory, enforced only by the size pass in
     * pruneLogDirectory.
     */
    private const val LOG_TOTAL_MAX_SIZE = 12L * 1024 * 1024
    private const val ENABLE_INFO_LOGS = true
    /** 网络链路日志默认写入控制台与文件，方便直接在控制台搜索轮询/心跳/迁移等关键链路。 */
    private const val ENABLE_NETWORK_LOGS = true
    /** 高频性能埋点默认关闭，避免共享控制台与旧设备日志链都被 PERF 输出占满。 */
    private const val ENABLE_PERFORMANCE_LOGS = false
    /**
     * Becomes true only after XLog.init returns; until then every log method writes straight to
     * android.util.Log, and a failed init keeps that fallback until init is called again.
     */
    @Volatile
    private var initialized = false
    /**
     * Read by d and i on any thread; rewritten on every init call, so a later init can switch
     * debug output on or off.
     */
    @Volatile
    private var debugEnabled = false
    /**
     * Shared console printer for network calls with a blank search keyword, created in init
     * together with networkFilePrinter.
     */
    @Volatile
    private var networkAndroidPrinter: Printer? = null
    @Volatile
    private var networkFilePrinter: FilePrinter? = null
    /**
     * SupervisorJob keeps one failed maintenance job from cancelling the scope; failures go to the
     * CoreCoroutineFailures handler, whose reporter init points back at e.
     */
    private val maintenanceScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("CoreLogger")
    )

    /**
     * Release-only INFO filter; the substring checks ignore case, so tags like "NetTRACE" or
     * "PrinterDebugView" are dropped, as is any exact name in suppressedInfoTags.
     */
    private fun shouldSuppressInfo(tag: String): Boolean = when {
        tag.endsWith("Trace", true) -> true
        tag.contains("Debug", true) -> true
        tag.contains("Diagnostic", true) -> true
        tag in suppressedInfoTags -> true
        else -> false
    }
    /**
     * 高频网络排障链路本身写在专用网络标签/专用文件中，
     * 默认关闭即可，避免共享 IDE 同时出现巨量业务 debug 输出。
     */
    private val peerCommunicationTags = setOf(
        "MasterSlaveSyncManager",
        "BusinessMessageManager",
        "SyncRoleResolver",
        "DeviceDiscoveryTrace",
        "LanDiscoveryResponder",
        "LanReceiveDispatcher",
        "LanSyncLocator",
        "LanSyncTransport",
        "InMemorySyncTransport",
        "LanControlRequests",
        "SyncDistributionMetrics",
        "SyncTransferTrace",
        "MasterDataSyncCodec",
        "OrderSyncTaskService",
        "OrderAuditListSync",
        "OrderListSync",
    )
    /**
     * 磨合阶段把高频轮询、同步与点单交互日志默认关掉，避免控制台被日常 INFO 流程淹没。
     */
    private val suppressedInfoTags = setOf(
        "OrderSyncTaskService",
        "BusinessMessageManager",
        "MasterSlaveSyncManager",
        "SyncRoleResolver",
        "CacheWarmup",
        "RealDataSyncService",
        "ShopContext",
        "mDeskInfo",
        "mShopInfo",
        "RealDataSync",
        "SyncOrder",
        "orderSync",
        "OrderDishSelect",
        "KdsUiStateFactory",
        "GoodsInv",
        "OrderReport",
        "OrderReportQueue",
    )

    @JvmStatic
    fun init(context: Context, isDebug: Boolean) {
        // Installed on every call, ahead of the initialized guard, so coroutine failures reach e
        // even when XLog setup fails.
        CoreCoroutineFailures.installReporter { tag, message, throwable ->
            e(tag, message, throwable)
        }
        CoreLogRedactor.configureForBuild(isDebug)
        debugEnabled = isDebug
        // Double-checked locking: the unlocked read skips the lock after setup, and the check
        // inside stops two racing first calls from both running XLog.init.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            debugEnabled = isDebug
            // Any exception from resolving the directory, building printers or XLog.init leaves
            // initialized false and is reported only through Log.e.
            runCatching {
                val xLogConfig = LogConfiguration.Builder()
                    .tag(DEFAULT_TAG)
                    .build()
                val logDir = resolveLogDirectory(context)
                // Date-named files, rolled at 2 MiB with up to 3 backups, cleaned after 3 days
                // without modification, each line formatted as timestamp, level/tag and message.
                val filePrinter = FilePrinter.Builder(logDir.absolutePath)
                    .fileNameGenerator(DateFileNameGenerator())
                    .backupStrategy(FileSizeBackupStrategy2(LOG_MAX_SIZE, LOG_BACKUP_COUNT))
                    .cleanStrategy(FileLastModifiedCleanStrategy(LOG_KEEP_MILLIS))
                    .flattener(PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}"))
                    .build()
                networkAndroidPrinter = CoreNetworkAndroidPrinter()
                networkFilePrinter = filePrinter

                // Default printers for ordinary calls: console plus file.
                XLog.init(
                    xLogConfig,
                    PrinterSet(
                        AndroidPrinter(),
                        filePrinter,
                    ),
                )
                // Set only after XLog.init so no thread reaches XLog before it is configured.
                initialized = true
                // Pruning runs on the IO dispatcher; init returns without waiting for it.
                maintenanceScope.launch {
                    pruneLogDirectory(logDir)
                }
            }.onFailure { error ->
                Log.e(
                    DEFAULT_TAG,
                    "XLog init failed, fallback to Android Log\n${CoreLogRedactor.throwableSummary(error)}",
                )
            }
        }
    }

    @JvmStatic
    fun d(tag: String = DEFAULT_TAG, message: String) {
        // Debug lines print only when init got isDebug true, and never for peer communication
        // tags.
        if (!debugEnabled || tag in peerCommunicationTags) return
        val safeMessage = CoreLogRedactor.redact(message)
        if (!initialized) {
            Log.d(tag, safeMessage)
            return
        }
        XLog.tag(tag).d(safeMessage)
    }

    @JvmStatic
    fun i(tag: String = DEFAULT_TAG, message: String) {
        // Peer communication tags are dropped in every mode; in release, tags matched by
        // shouldSuppressInfo are dropped too. Example: "CacheWarmup" prints in debug but not in
        // release.
        if (tag in peerCommunicationTags || (!debugEnabled && shouldSuppressInfo(tag))) return
        val safeMessage = CoreLogRedactor.redact(message)
        if (!initialized) {
            Log.i(tag, safeMessage)
            return
        }
        XLog.tag(tag).i(safeMessage)
    }
    /**
     * 性能链路日志已停用；
     * 保留 API 仅为兼容既有调用点。
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun perf(tag: String = "PerfTrace", message: String) = Unit

    /** 网络链路日志同时输出到网络控制台打印器与日志文件，方便按调用链快速定位。 */
    @JvmStatic
    fun network(tag: String = DEFAULT_TAG, message: String, url: String = "", rawText: Boolean = false) {
        if (!ENABLE_NETWORK_LOGS || tag in peerCommunicationTags) return
        // Raw text needs both the caller's rawText flag and CoreLogRedactor.originalValuesAllowed;
        // otherwise the message is redacted. The url is always redacted and only serves as the
        // search keyword.
        val keepOriginal = rawText && CoreLogRedactor.originalValuesAllowed
        val safeMessage = if (keepOriginal) message else CoreLogRedactor.redact(message)
        val safeKeyword = CoreLogRedactor.redact(url)
        // Before init there is no file printer, so the message goes only to a one-off console
        // printer.
        if (!initialized) {
            CoreNetworkAndroidPrinter(
                searchUrl = safeKeyword,
                rawText = keepOriginal,
            ).println(Log.INFO, tag, safeMessage)
            return
        }
        // The shared printer is reused only for a blank keyword with redacted text; a keyword or
        // raw output needs a printer built for this call.
        val androidPrinter = when {
            keepOriginal -> CoreNetworkAndroidPrinter(searchUrl = safeKeyword, rawText = true)
            safeKeyword.isBlank() -> networkAndroidPrinter
            else -> CoreNetworkAndroidPrinter(searchUrl = safeKeyword, rawText = false)
        }
        val filePrinter = networkFilePrinter
        // Sends this message to the network console printer and the log file in place of the
        // default printer set.
        if (androidPrinter != null && filePrinter != null) {
            XLog.tag(tag)
                .printers(androidPrinter, filePrinter)
                .i(safeMessage)
            return
        }
        // Falls back to the default printer set if either shared printer is missing.
        XLog.tag(tag).i(safeMessage)
    }

    @JvmStatic
    fun w(tag: String = DEFAULT_TAG, message: String) {
        val safeMessage = CoreLogRedactor.redact(message)
        if (!initialized) {
            Log.w(tag, safeMessage)
            return
        }
        XLog.tag(tag).w(safeMessage)
    }

    @JvmStatic
    fun e(tag: String = DEFAULT_TAG, message: String, throwable: Throwable? = null) {
        // The store receives the original message and throwable, before the redaction below.
        CoreErrorLogStore.appendError(tag, message, throwable)
        // Example: "save failed" with a non-blank throwable summary becomes the redacted message,
        // a newline, then the summary; a blank summary leaves only the message.
        val safeMessage = buildString {
            append(CoreLogRedactor.redact(message))
            val throwableText = CoreLogRedactor.throwableSummary(throwable)
            if (throwableText.isNotBlank()) {
                append("\n")
                append(throwableText)
            }
        }
        if (!initialized) {
            Log.e(tag, safeMessage)
            return
        }
        XLog.tag(tag).e(safeMessage)
    }

    @JvmStatic
    fun getLogFiles(context: Context): List<File> {
        // listFiles gives null for a missing directory, which becomes an empty list; empty files
        // are skipped and the rest ordered by name.
        return resolveLogDirectory(context).listFiles()
            ?.filter { it.isFile && it.length() > 0 }
            ?.sortedBy { it.name }
            .orEmpty()
    }
    /** 统一日志目录，确保初始化和文件扫描使用同一路径约定。 */
    private fun resolveLogDirectory(context: Context): File = File(context.filesDir, LOG_DIR)
    /** 控制日志目录总占用，避免 xlog 长期运行后无限膨胀。 */
    private fun pruneLogDirectory(logDir: File) {
        // Errors are swallowed so a failing scan or delete never reaches the maintenance scope.
        runCatching {
            // A missing directory has nothing to prune; it is only created.
            if (logDir.exists().not()) {
                logDir.mkdirs()
                return
            }
            val files = logDir.listFiles()
                ?.filter { it.isFile }
                ?.sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
                .orEmpty()
            // The most recently modified file is exempt from both passes below.
            val latestFile = files.maxByOrNull { it.lastModified() }
            // Age pass: any other file last modified over 3 days ago is deleted, ignoring
            // failures.
            val cutoff = System.currentTimeMillis() - LOG_KEEP_MILLIS
            files.filter { it.absolutePath != latestFile?.absolutePath && it.lastModified() < cutoff }
                .forEach { runCatching { it.delete() } }

            // Size is re-summed after the age pass. Example: 14 MiB left with a 3 MiB oldest file;
            // deleting it gives 11 MiB, so every later file is kept.
            var totalSize = logDir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
            logDir.listFiles()
                ?.filter { it.isFile }
                ?.sortedBy { it.lastModified() }
                ?.forEach { file ->
                    if (totalSize <= LOG_TOTAL_MAX_SIZE || file.absolutePath == latestFile?.absolutePath) {
                        return@forEach
                    }
                    val fileSize = file.length()
                    // Only files actually deleted reduce the total, so a failed delete still
                    // counts toward the cap.
                    if (file.delete()) {
                        totalSize -= fileSize
                    }
                }
        }
    }
}
