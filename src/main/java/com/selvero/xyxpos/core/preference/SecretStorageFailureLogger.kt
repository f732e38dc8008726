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
        // The message and exception sections share one id, so their chunks can be regrouped.
        val id = sequence.incrementAndGet()
        write(id, "message", message)
        failure?.let {
            val writer = StringWriter()
            it.printStackTrace(PrintWriter(writer))
            write(id, "exception", writer.toString())
        }
    }

    private fun write(id: Long, section: String, value: String) {
        var part = 0
        // part restarts at 0 for each section, and final=true marks its last chunk.
        forEachSecretLogChunk(value) { chunk, isLast ->
            Log.e(
                "CoreSecretStorage",
                "secretLog=$id section=$section part=${part++} final=$isLast " +
                    "data=$chunk",
            )
        }
    }
}
