/*
 * Writes storage failures to the Android error log under the tag CoreSecretStorage. Each call gets
 * one sequence id, shared by its message section and its optional stack-trace section. Each
 * section is split into numbered chunks via forEachSecretLogChunk, so long text arrives as several
 * bounded log entries.
 */
package com.selvero.xyxpos.core.preference

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicLong

/**
 * 把秘密存储的失败信息和堆栈按序号分块写入 error 日志。
 */
internal object SecretStorageFailureLogger {
    private val sequence = AtomicLong()

    fun error(message: String, failure: Throwable? = null) {
        val id = sequence.incrementAndGet()
        write(id, "message", message)
        failure?.let {
            val writer = StringWriter()
            it.printStackTrace(PrintWriter(writer))
            write(id, "exception", writer.toString())
        }
    }

    private fun write(id: Long, section: String, value: String) {
        // part counts from 0 within each section, and final is true only on the last chunk.
        var part = 0
        forEachSecretLogChunk(value) { chunk, isLast ->
            Log.e(
                "CoreSecretStorage",
                "secretLog=$id section=$section part=${part++} final=$isLast " +
                    "data=$chunk",
            )
        }
    }
}

/**
 * Splits value into pieces of at most 3000 UTF-8 bytes, and an empty string still emits one empty
 * final chunk. For example, 3001 ASCII chars give a 3000-char piece and then a 1-char final piece.
 * 1500 three-byte chars give 1000 chars, then 500.
 */
fun forEachSecretLogChunk(value: String, emit: (String, Boolean) -> Unit) {
    if (value.isEmpty()) {
        emit("", true)
        return
    }
    var start = 0
    var bytes = 0
    var index = 0
    while (index < value.length) {
        val codePoint = Character.codePointAt(value, index)
        // 按 UTF-8 编码长度分块，每块不超过 3000 字节，且不拆开单个码点
        val encodedLength = when {
            codePoint <= 0x7f -> 1
            codePoint <= 0x7ff -> 2
            codePoint <= 0xffff -> 3
            else -> 4
        }
        if (bytes + encodedLength > 3000) {
            emit(value.substring(start, index), false)
            start = index
            bytes = 0
        }
        bytes += encodedLength
        // A supplementary code point takes two chars, so index advances by 2 and a surrogate pair
        // never splits across chunks.
        index += Character.charCount(codePoint)
    }
    emit(value.substring(start), true)
}
