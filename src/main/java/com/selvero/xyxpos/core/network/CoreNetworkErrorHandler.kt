/*
 * Converts any failure from a network call into one `CoreNetworkException` with an error category.
 * Timeouts, connection and parse failures get fixed messages. HTTP errors read the server's error
 * body for a `msg` and flag a specific business-refusal shape. An exception that is already a
 * `CoreNetworkException` is returned as is, so handling twice is harmless.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object CoreNetworkErrorHandler {
    fun handle(throwable: Throwable): CoreNetworkException {
        // Branch order matters: SocketTimeoutException is a subclass of InterruptedIOException, so
        // it must be matched first to skip the message check below.
        return when (throwable) {
            is CoreNetworkException -> throwable
            is CoreSkipRequestException -> CoreNetworkException(
                errorType = CoreNetworkErrorType.SKIPPED,
                message = throwable.message,
                cause = throwable,
            )
            is CoreApiBusinessException -> CoreNetworkException(
                errorType = CoreNetworkErrorType.BUSINESS,
                message = throwable.message,
                cause = throwable,
                code = throwable.businessCode,
                userText = throwable.userText,
            )
            is SocketTimeoutException -> CoreNetworkException(
                errorType = CoreNetworkErrorType.TIMEOUT,
                message = "请求超时",
                cause = throwable,
            )
            is InterruptedIOException -> CoreNetworkException(
                errorType = if (throwable.message == "timeout") {
                    // A plain InterruptedIOException counts as a timeout only when its message is
                    // exactly "timeout"; any other message, or none, becomes UNKNOWN and keeps
                    // that message or an empty string.
                    CoreNetworkErrorType.TIMEOUT
                } else {
                    CoreNetworkErrorType.UNKNOWN
                },
                message = if (throwable.message == "timeout") "请求超时" else throwable.message.orEmpty(),
                cause = throwable,
            )
            is UnknownHostException,
            is ConnectException,
            -> CoreNetworkException(
                errorType = CoreNetworkErrorType.CONNECT,
                message = "网络连接失败",
                cause = throwable,
            )
            is HttpException -> handleHttpException(throwable)
            is JSONException -> CoreNetworkException(
                errorType = CoreNetworkErrorType.PARSE,
                message = "数据解析失败",
                cause = throwable,
            )
            else -> CoreNetworkException(
                errorType = CoreNetworkErrorType.UNKNOWN,
                message = throwable.message ?: "未知网络异常",
                cause = throwable,
            )
        }
    }

    /**
     * A 500 with no readable body gives a message with the status code appended, a null
     * serverMessage and no business refusal; a non-blank `msg` becomes both message and
     * serverMessage.
     */
    private fun handleHttpException(exception: HttpException): CoreNetworkException {
        val body = parseServerBody(exception)
        val serverMessage = body?.getString("msg").orEmpty().trim()
        val businessRefusal = isRefuseShiftBody(body, serverMessage)
        return CoreNetworkException(
            errorType = CoreNetworkErrorType.HTTP,
            message = serverMessage.ifBlank { "服务异常 ${exception.code()}" },
            cause = exception,
            code = exception.code(),
            businessRejected = businessRefusal,
            serverMessage = serverMessage.ifBlank { null },
        )
    }

    private fun parseServerBody(exception: HttpException): JSONObject? {
        // Reading the error body consumes its stream; a read failure is treated the same as having
        // no body.
        val raw = try {
            exception.response()?.errorBody()?.string().orEmpty()
        } catch (e: Exception) {
            return null
        }
        if (raw.isBlank()) return null
        return try {
            // Malformed text or JSON that is not an object yields null, and the HTTP error falls
            // back to the status-code message.
            JSON.parseObject(raw)
        } catch (e: Exception) {
            null
        }
    }

    // A body of ok=false, code=1, an explicit null "data" and a message counts as a business rejection.
    private fun isRefuseShiftBody(body: JSONObject?, serverMessage: String): Boolean {
        if (body == null) return false
        // Only a real JSON boolean counts; a string "false" gives null and the check fails.
        val ok = body.get("ok") as? Boolean
        // A missing "data" key differs from one present with null; only the latter qualifies.
        val dataIsNull = body.containsKey("data") && body.get("data") == null
        // The code is compared by equality with Int 1, so a string "1" does not match.
        return ok == false && body.get("code") == 1 && dataIsNull && serverMessage.isNotBlank()
    }
}
