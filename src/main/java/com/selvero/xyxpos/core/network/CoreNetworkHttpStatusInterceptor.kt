package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import okhttp3.Interceptor
import okhttp3.Response

/**
 * HTTP 状态码拦截器。
 *
 * ### 职责
 *
 * - 只接受 HTTP 200 响应；
 * - 将非 200 响应统一转换为 [CoreNetworkErrorType.HTTP] 类型的 [CoreNetworkException]；
 * - 尽量从错误 body 的 `msg` 字段中提取平台侧错误信息。
 *
 * ### 为什么这里提前“偷看” body？
 *
 * 需要在这一层先尝试从 body 中提取 `msg`，以便抛出更有业务语义的错误信息；
 * 读取 body 时使用 [okhttp3.Response.peekBody]：它返回一份 **copy**，
 * 不会把 upstream 的 body 位置推进到末尾。
 *
 * （如果 body 很大就直接跳过，避免把大响应强行读入内存。）
 */
class CoreNetworkHttpStatusInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        if (response.code == 200) return response

        val statusCode = response.code
        var rawBody: String? = null
        // 先尝试从错误 body 提取 msg。
        // 注意：这里必须用 peekBody，才能避免提前消费 body。
        val msg =
            runCatching {
                val body = response.body
                val isSmallEnough =
                    body?.contentLength()?.let { length ->
                        length <= MAX_ERROR_BODY_BYTES
                    } ?: true
                rawBody = if (isSmallEnough) response.peekBody(MAX_ERROR_BODY_BYTES + 1).takeIf { it.contentLength() <= MAX_ERROR_BODY_BYTES }?.string() else null
                rawBody
                    ?.let { JSON.parseObject(it) }
                    ?.getString("msg")
                    ?.trim()
                    .orEmpty()
            }.getOrDefault("")
        // 抛出异常前显式 close 响应，避免占用连接资源。
        runCatching { response.close() }
        throw CoreNetworkException(
            errorType = CoreNetworkErrorType.HTTP,
            message = msg.ifBlank { "HTTP $statusCode" },
            code = statusCode,
            serverMessage = msg.takeIf { it.isNotBlank() },
            serverResponseText = rawBody,
        )
    }

    private companion object {
        /**
         * 错误 body 的读取上限，只尝试读取小体积 body，避免把大响应强行读入内存。
         */
        const val MAX_ERROR_BODY_BYTES = 64 * 1024L
    }
}
