/*
 * Turns a failure into user-facing text for a request or a storage action, or returns null when no
 * text fits. It walks the cause chain from the outer throwable inward. The first cause that a
 * branch recognizes decides the text, so an outer wrapper outranks what it wraps. A cancellation
 * anywhere in the chain suppresses every message.
 */
package com.selvero.xyxpos.core.network

import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteFullException
import com.alibaba.fastjson.JSONException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import retrofit2.HttpException

fun Throwable?.requestFailureTextOrNull(): CoreText? {
    val chain = buildList {
        // The identity set stops the walk when a cause chain loops back to a throwable already
        // seen.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var cursor: Throwable? = this@requestFailureTextOrNull
        while (cursor != null && visited.add(cursor)) {
            add(cursor)
            cursor = cursor.cause
        }
    }
    // This check covers coroutine cancellation, because the coroutine CancellationException is
    // this same JVM class.
    if (chain.any { it is CancellationException }) return null

    chain.forEach { cause ->
        when (cause) {
            is CoreOperationException -> return cause.userText
            is SQLiteFullException -> {
                return CoreText.resource(R.string.core_action_storage_full)
            }
            is SQLiteDatabaseLockedException -> {
                return CoreText.resource(R.string.core_action_storage_busy)
            }
            is SQLiteDatabaseCorruptException -> {
                return CoreText.resource(R.string.core_action_storage_corrupt)
            }
            is SSLException -> {
                return CoreText.resource(R.string.core_request_secure_connection_failed)
            }
            is HttpException -> {
                // The HTTP error is first converted by the handler, and this function then runs
                // again on the result.
                return CoreNetworkErrorHandler.handle(cause).requestFailureTextOrNull()
            }
            is JSONException -> return CoreText.resource(R.string.core_request_response_unreadable)
            is CoreApiBusinessException -> {
                // Text attached to the exception wins. Otherwise a non-blank message is shown raw,
                // and otherwise the generic failure text is used.
                return cause.userText ?: cause.message?.takeIf { it.isNotBlank() }?.let {
                    CoreText.raw(it)
                } ?: CoreText.resource(R.string.core_base_request_failed)
            }
            is CoreNetworkException -> {
                cause.userText?.let { return it }
                return when (cause.errorType) {
                    CoreNetworkErrorType.CONNECT -> CoreText.resource(
                        R.string.core_request_cannot_connect,
                    )
                    CoreNetworkErrorType.BUSINESS -> cause.message?.takeIf { it.isNotBlank() }?.let {
                        CoreText.raw(it)
                    } ?: CoreText.resource(R.string.core_base_request_failed)
                    CoreNetworkErrorType.TIMEOUT -> CoreText.resource(R.string.core_base_request_timeout)
                    // A non-blank server message is shown raw. Only when there is none does the
                    // status code choose the text, so a 500 without a message yields the
                    // service-failed text with "500", and a null code yields an empty argument.
                    CoreNetworkErrorType.HTTP -> when (val serverMessage = cause.serverMessage?.takeUnless { it.isBlank() }) {
                        null -> when (cause.code) {
                            401, 402, 424 -> CoreText.resource(R.string.core_request_sign_in_again)
                            403 -> CoreText.resource(R.string.core_request_permission_denied)
                            else -> CoreText.resource(
                                R.string.core_request_service_failed,
                                cause.code?.toString().orEmpty(),
                            )
                        }
                        else -> CoreText.raw(serverMessage)
                    }
                    CoreNetworkErrorType.PARSE -> CoreText.resource(R.string.core_request_response_unreadable)
                    // These types give no text of their own, so the walk goes on to the next cause
                    // in the chain.
                    CoreNetworkErrorType.SKIPPED,
                    CoreNetworkErrorType.UNKNOWN,
                    -> return@forEach
                }
            }
            is SocketTimeoutException,
            is TimeoutException,
            -> {
                return CoreText.resource(R.string.core_base_request_timeout)
            }
            is InterruptedIOException -> {
                if (cause.message == "timeout") {
                    return CoreText.resource(R.string.core_base_request_timeout)
                }
            }
            is UnknownHostException,
            is ConnectException,
            -> {
                return CoreText.resource(R.string.core_request_cannot_connect)
            }
        }
    }
    // Reached when no cause in the chain matched any branch.
    return null
}
