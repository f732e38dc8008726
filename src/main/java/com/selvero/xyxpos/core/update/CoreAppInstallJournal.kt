/*
 * Keeps a single app-update install record as JSON in an AtomicFile under the app's files
 * directory, so that a restarted process can resume the install. Every read and write takes one
 * private lock. replace and updateSession re-read the record under that lock before writing, so
 * within this process no other call of this object can change the record between their check and
 * their write. The object also computes a streaming SHA-256 of a file and checks that a record's
 * path resolves inside the private files or cache directory.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import android.util.AtomicFile
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 持久保存当前唯一一条应用更新安装记录（应用私有目录中的 JSON），进程重启后据此恢复安装责任。
 * 所有读写在同一把锁内完成，替换和会话更新都是「读取-比较-写入」的原子操作。
 */
internal object CoreAppInstallJournal {
    private val lock = Any()

    private fun journal(context: Context) =
        AtomicFile(File(context.filesDir, "app-update-install-journal.json"))

    /** 没有记录时为 null；记录损坏时记日志并按没有记录处理。 */
    fun read(context: Context): CoreAppInstallRecord? = synchronized(lock) {
        val file = journal(context)
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        try {
            CoreAppInstallRecord.parse(JSONObject(file.readFully().toString(Charsets.UTF_8)))
        } catch (error: Exception) {
            CoreLogger.e("CoreAppUpdate", "安装记录无法读取 path=${file.baseFile}", error)
            null
        }
    }

    fun write(context: Context, record: CoreAppInstallRecord) = synchronized(lock) {
        val file = journal(context)
        val output = file.startWrite()
        try {
            output.write(record.json().toString().toByteArray(Charsets.UTF_8))
            // failWrite discards the partial output and leaves the previous record in place, and
            // the error still reaches the caller.
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    /** 只有当前记录仍等于 expected 时才写入 next。 */
    fun replace(context: Context, expected: CoreAppInstallRecord, next: CoreAppInstallRecord): Boolean =
        synchronized(lock) {
            // read and write take the same lock again; JVM monitors are reentrant, so nesting them
            // here does not block.
            if (read(context) != expected) return false
            write(context, next)
            true
        }

    /**
     * 当前记录属于该 attempt 和 sessionId 时以 transform 的结果替换并返回它；没有匹配的记录时为 null。
     */
    fun updateSession(
        context: Context,
        attempt: String,
        sessionId: Int,
        transform: (CoreAppInstallRecord) -> CoreAppInstallRecord,
    ): CoreAppInstallRecord? = synchronized(lock) {
        val current = read(context) ?: return null
        if (current.attempt != attempt || current.sessionId != sessionId) return null
        // Nothing is written when transform returns a record equal to the current one.
        transform(current).also { if (it != current) write(context, it) }
    }

    /** 文件的 SHA-256，小写十六进制。 */
    @OptIn(ExperimentalStdlibApi::class)
    fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHexString()
    }

    /** 记录的安装包必须位于应用私有的 files 或 cache 目录内，返回其规范路径文件。 */
    fun requirePrivatePath(context: Context, record: CoreAppInstallRecord): File {
        // Canonicalising resolves .. segments and symbolic links before the prefix test.
        val file = File(record.path).canonicalFile
        val inside = listOf(context.filesDir, context.cacheDir).any { root ->
            file.path.startsWith(root.canonicalPath + File.separator)
        }
        check(inside) { "APP_UPDATE_INSTALL_PATH_NOT_PRIVATE path=${record.path}" }
        return file
    }
}
