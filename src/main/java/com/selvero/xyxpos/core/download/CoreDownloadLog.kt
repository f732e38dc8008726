/*
 * Download logging helpers that prefix each message with its level and send it to CoreLogger's
 * network channel, appending any throwable's full stack trace as text. Errors are also passed to
 * CoreLogger.e, so they appear both in the error log and in the network log.
 */
package com.selvero.xyxpos.core.download

import com.selvero.xyxpos.core.log.CoreLogger
import java.io.PrintWriter
import java.io.StringWriter

object CoreDownloadLog {

    fun i(tag: String, message: String) {

        write(
            tag,
            "INFO",
            message,
            null
        )
    }

    fun d(tag: String, message: String) {

        write(
            tag,
            "DEBUG",
            message,
            null
        )
    }

    fun w(
        tag: String,
        message: String,
        throwable: Throwable? = null
    ) {

        write(
            tag,
            "WARN",
            message,
            throwable
        )
    }

    fun e(
        tag: String,
        message: String,
        throwable: Throwable? = null
    ) {

        CoreLogger.e(
            tag,
            message,
            throwable
        )

        write(
            tag,
            "ERROR",
            message,
            throwable
        )
    }

    private fun write(
        tag: String,
        level: String,
        message: String,
        throwable: Throwable?
    ) {

        // The stack trace is rendered to a string because CoreLogger.network is called here with
        // only a tag and a message.
        val throwableText =

            if (throwable == null) {

                null

            } else {

                StringWriter()
                    .also { writer ->

                        throwable.printStackTrace(
                            PrintWriter(writer)
                        )
                    }
                    .toString()
            }

        // Example: w("T", "slow", ex) logs "[WARN] slow", then a newline and the trace; with no
        // throwable nothing is appended.
        CoreLogger.network(
            tag,
            "[$level] $message" +
                (
                    if (throwableText == null) {
                        ""
                    } else {
                        "\n$throwableText"
                    }
                ),
        )
    }
}
