/*
 * Runs a diagnostic action and returns its value, or null if it throws an Exception or
 * LinkageError. In that case the stack trace is written to Logcat in parts; cancellation and any
 * other Error are rethrown.
 */
package com.selvero.xyxpos.core.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CancellationException

fun <T> diagnosticOrNull(context: String, action: () -> T): T? {
    return try {
        action()
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) {
            throw throwable
        }
        // Errors other than LinkageError, such as OutOfMemoryError, are not swallowed.
        if (throwable !is Exception && throwable !is LinkageError) {
            throw throwable
        }
        val raw = StringWriter()
        PrintWriter(raw).use { writer ->
            writer.println("diagnostic failed context=$context")
            throwable.printStackTrace(writer)
        }
        val text = raw.toString()
        try {
            // 分段输出，避免单条 Logcat 过长，且不在代理对中间截断
            var index = 0
            var part = 0
            while (index < text.length) {
                // Each part holds at most 1800 chars; a 4000-char trace with no surrogate at a cut
                // prints as parts 0, 1 and 2 of 1800, 1800 and 400 chars.
                var end = (index + MAX_FALLBACK_LOG_LENGTH).coerceAtMost(text.length)
                // If a cut would land just after a high surrogate, the end moves back one so the
                // pair stays whole in the next part.
                if (end < text.length && Character.isHighSurrogate(text[end - 1])) {
                    end -= 1
                }
                Log.e("DiagnosticFallback", "part=$part ${text.substring(index, end)}")
                index = end
                part += 1
            }
        } catch (throwable: Throwable) {
            if (throwable !is Exception && throwable !is LinkageError) {
                throw throwable
            }
            System.err.print(text)
            throwable.printStackTrace(System.err)
        }
        null
    }
}

private const val MAX_FALLBACK_LOG_LENGTH = 1800
