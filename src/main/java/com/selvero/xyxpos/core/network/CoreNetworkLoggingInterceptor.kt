package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 请求响应日志拦截器。
 *
 * ### 输出内容
 *
 * - 请求：url / method / headers / body
 * - 响应：url / method / code / success / 耗时 / headers / body
 * - 失败：耗时、异常类型与 message，记录后原样抛出
 *
 * body 读取受 [maxLogBodyBytes] 限制，该值不会超过 [MAX_LOG_BODY_BYTES_HARD_LIMIT]。
 *
 * @see CoreNetworkHttpStatusInterceptor
 */
class CoreNetworkLoggingInterceptor(
    maxLogBodyBytes: Long = MAX_LOG_BODY_BYTES_HARD_LIMIT,
    private val showSensitiveData: Boolean = false,
    private val logAllEndpointBodies: Boolean = false
) : Interceptor {

    /**
     * 日志读取 body 的字节上限。
     *
     * 使用 `coerceIn` 防止传入负数/过大值造成意外行为。
     */
    private val maxLogBodyBytes: Long = maxLogBodyBytes.coerceIn(0L, MAX_LOG_BODY_BYTES_HARD_LIMIT)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val safeUrl = urlForNetworkLog(request, showSensitiveData)
        val start = System.currentTimeMillis()

        logRequest(request, safeUrl)

        return try {
            val response = chain.proceed(request)
            val duration = System.currentTimeMillis() - start
            logResponse(response, safeUrl, duration)
            response
        } catch (throwable: Throwable) {
            val duration = System.currentTimeMillis() - start
            val sb = StringBuilder("========== HTTP FAILED ==========\n")
            sb.appendLine("url: $safeUrl")
            sb.appendLine("method: ${request.method}")
            sb.appendLine("duration: $duration")
            sb.appendLine("errorType: ${throwable::class.java.name}")
            sb.append("error: ${throwable.message}")
            CoreLogger.network("CoreNetwork", sb.toString(), url = safeUrl)
            CoreLogger.e("CoreNetwork", "network request failed url=$safeUrl", throwable)
            throw throwable
        }
    }

    private fun logRequest(request: Request, safeUrl: String) {
        val body = request.body
        val sb = StringBuilder()

        sb.appendLine("========== HTTP REQUEST ==========")
        sb.appendLine("url: $safeUrl")
        sb.appendLine("method: ${request.method}")
        sb.appendLine("headers:")
        request.headers.names().forEach { name ->
            val value = request.header(name).orEmpty()
            sb.appendLine("  $name: ${networkHeaderValueForLog(name, value, showSensitiveData)}")
        }

        if (body != null) {
            sb.appendLine("bodyBytes: ${safeContentLengthForLog(body)}")
            sb.appendLine("bodyType: ${body.contentType()}")
            sb.appendNetworkBody(
                readForNetworkLog(
                    body,
                    maxLogBodyBytes,
                    shouldLogDetailedNetworkBody(
                        endpointPath = safeUrl,
                        logAllEndpointBodies = logAllEndpointBodies
                    ),
                    showSensitiveData
                )
            )
        }

        sb.append("==================================")
        CoreLogger.network("CoreNetwork", sb.toString(), url = safeUrl)
    }

    private fun logResponse(response: Response, safeUrl: String, duration: Long) {
        val body = response.body

        val sb = StringBuilder(RESPONSE_LOG_METADATA_CAPACITY)  // 响应元数据日志较长，预留缓冲避免扩容

        sb.appendLine("========== HTTP RESPONSE =========")
        sb.appendLine("url: $safeUrl")
        sb.appendLine("method: ${response.request.method}")
        sb.appendLine("code: ${response.code}")
        sb.appendLine("success: ${response.isSuccessful}")
        sb.appendLine("duration: $duration")
        sb.appendLine("headers:")
        response.headers.names().forEach { name ->
            val value = response.header(name).orEmpty()
            sb.appendLine("  $name: ${networkHeaderValueForLog(name, value, showSensitiveData)}")
        }

        if (body != null) {
            val contentLength = body.contentLength().takeIf { it >= 0L }
            sb.appendLine("bodyBytes: ${contentLength ?: "unknown"}")
            sb.appendLine("bodyType: ${body.contentType()}")
            sb.appendNetworkBody(
                readForNetworkLog(
                    response,
                    maxLogBodyBytes,
                    shouldLogDetailedNetworkBody(
                        endpointPath = safeUrl,
                        logAllEndpointBodies = logAllEndpointBodies
                    ),
                    showSensitiveData
                )
            )
        }

        sb.append("==================================")
        CoreLogger.network(
            tag = "CoreNetwork",
            message = sb.toString(),
            url = safeUrl
        )
    }

    private companion object {
        /**
         * 响应日志元数据预留长度。
         * 该长度不是日志体大小限制，只用于减少元数据拼接时的 StringBuilder 扩容。
         */
        const val RESPONSE_LOG_METADATA_CAPACITY = 2048

        /**
         * 网络日志 body 的硬上限（1MB）。
         *
         * 不能无限制读取请求体/响应体，传入的上限会被限制在该值以内。
         */
        const val MAX_LOG_BODY_BYTES_HARD_LIMIT = 1024L * 1024L
    }
}
