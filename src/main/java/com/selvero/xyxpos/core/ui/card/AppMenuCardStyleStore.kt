/*
 * Keeps one app-wide menu card style in a small file and publishes it through a StateFlow for
 * observers. The load and apply calls both run on the IO dispatcher under a single mutex, so file
 * access and the loaded flag are never touched concurrently. The style is only emitted after the
 * file is read or successfully written, and once either call succeeds, later load calls do
 * nothing.
 */
package com.selvero.xyxpos.core.ui.card

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App 级"菜单卡片样式"偏好持久化。
 *
 * 持久化走 [AtomicFile]，读写都在 [Dispatchers.IO] 上并由 [mutex] 串行化。
 */
object AppMenuCardStyleStore {
    /** 已从文件加载（或已被 [apply] 写入）后为 true，之后 [load] 不再读文件。 */
    private var loaded: Boolean = false

    private val mutex: Mutex = Mutex()

    private val mutableStyle: MutableStateFlow<AppMenuCardStyle> = MutableStateFlow(AppMenuCardStyle.DEFAULT)

    val style: StateFlow<AppMenuCardStyle> = mutableStyle.asStateFlow()

    /**
     * 从文件加载初始样式，在 [Dispatchers.IO] 上执行。
     * 多次调用安全（首次加载生效，后续调用 no-op）。
     * 文件不存在或内容无法识别时回落到 [AppMenuCardStyle.DEFAULT]。
     */
    suspend fun load(context: Context) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (loaded) return@withLock
                val file: AtomicFile = styleFile(context)
                // AtomicFile.openRead also restores from the .bak file, so the backup is checked
                // too; with neither file present, an empty string is used.
                val raw: String = if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
                    file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    ""
                }
                // Any text that matches no storageId, including the empty string from a missing
                // file, resolves to DEFAULT.
                val resolved: AppMenuCardStyle = AppMenuCardStyle.entries.firstOrNull { it.storageId == raw }
                        ?: AppMenuCardStyle.DEFAULT
                mutableStyle.value = resolved
                loaded = true
            }
        }
    }

    /**
     * 应用样式：持锁写文件 → [style] 触发 emit → 释放锁。
     * 写入本身不可取消；写文件失败不会 emit（避免 UI 显示未持久化的状态）。
     */
    suspend fun apply(context: Context, style: AppMenuCardStyle) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Cancellation is checked once before the non-cancellable block, so a cancelled
                // caller writes nothing, but a started write always runs to the end.
                coroutineContext.ensureActive()
                withContext(NonCancellable) {
                    val file: AtomicFile = styleFile(context)
                    val output: FileOutputStream = file.startWrite()
                    try {
                        val payload: ByteArray = style.storageId.toByteArray(Charsets.UTF_8)
                        output.write(payload)
                        file.finishWrite(output)
                    } catch (t: Throwable) {
                        // failWrite discards the partial write and keeps the previous file;
                        // rethrowing skips the emit below.
                        file.failWrite(output)
                        throw t
                    }
                    mutableStyle.value = style
                    // Setting loaded stops a later load from replacing the applied style with the
                    // file contents.
                    loaded = true
                }
            }
        }
    }

    /** 内部：返回 [AtomicFile] 实例。文件落在 `filesDir/menu_card_style`。 */
    private fun styleFile(context: Context): AtomicFile {
        val dir: File = context.applicationContext.filesDir
        return AtomicFile(File(dir, "menu_card_style"))
    }
}
