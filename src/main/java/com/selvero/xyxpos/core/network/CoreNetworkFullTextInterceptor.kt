/*
 * Logs each HTTP exchange in full and unredacted as network-log entries tagged with the request
 * URL. The request is logged before it is sent. The response is logged after it returns, or a
 * failure line is logged if proceeding throws. Request bodies are captured by writing a copy
 * through captureNetworkPreview, and response bodies by peeking. Each capture takes one byte
 * beyond the cap, so the text can be cut at the cap and marked as truncated. Bytes are decoded
 * with the content type's charset, or UTF-8 when there is none.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 全文日志拦截器：在允许记录原始值时，把请求与响应的地址、请求头和 body 文本不脱敏地写入网络日志。
 * body 最多读取 [CoreNetworkConfig.DEFAULT_MAX_LOG_BODY_BYTES] 字节，超出时标记截断；一次性/双工请求体不读取。
 */
class CoreNetworkFullTextInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        val requestLog = StringBuilder("========== HTTP REQUEST (FULL) ==========\n")
        requestLog.appendLine("url: $url")
        requestLog.appendLine("method: ${request.method}")
        requestLog.appendLine("headers:")
        request.headers.forEach { (name, value) -> requestLog.appendLine("  $name: $value") }
        request.body?.let { body ->
            val bytes = body.captureNetworkPreview(MAX_BODY_BYTES + 1L)
            // Reading cap + 1 bytes tells a body of exactly the cap from a longer one, and only
            // the first cap bytes are decoded. For example, with a cap of 4, a 10-byte body gives
            // 5 captured bytes, of which 4 are decoded, and truncated is set.
            val text = bytes?.let {
                String(it.copyOf(minOf(it.size.toLong(), MAX_BODY_BYTES).toInt()), body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
            } ?: "<one-shot or duplex body: not consumed for logging>"
            requestLog.appendLine("bodyType: ${body.contentType()}")
            // A null capture counts as length 0, so a one-shot or duplex body is never marked
            // truncated.
            requestLog.appendNetworkBody(NetworkBodyLog(text, truncated = (bytes?.size ?: 0) > MAX_BODY_BYTES))
        }
        requestLog.append("=========================================")
        // This entry is written before proceeding, so the request is logged even when the call
        // then fails.
        CoreLogger.network(TAG, requestLog.toString(), url = url, rawText = true)

        val start = System.currentTimeMillis()
        val response = try {
            chain.proceed(request)
        } catch (throwable: Throwable) {
            CoreLogger.network(
                TAG,
                "HTTP FAILED url=$url duration=${System.currentTimeMillis() - start} " +
                    "error=${throwable::class.java.name}: ${throwable.message}",
                url = url,
                rawText = true
            )
            // The failure is rethrown unchanged after logging, so the caller sees the original
            // exception.
            throw throwable
        }
        val responseLog = StringBuilder("========== HTTP RESPONSE (FULL) =========\n")
        responseLog.appendLine("url: $url")
        responseLog.appendLine("code: ${response.code}")
        responseLog.appendLine("duration: ${System.currentTimeMillis() - start}")
        responseLog.appendLine("headers:")
        response.headers.forEach { (name, value) -> responseLog.appendLine("  $name: $value") }
        response.body?.let { body ->
            responseLog.appendLine("bodyType: ${body.contentType()}")
            // peekBody leaves the body unread for the caller.
            val peeked = runCatching { response.peekBody(MAX_BODY_BYTES + 1L).bytes() }.getOrNull()
            // A response body that cannot be peeked is logged as unavailable instead of failing
            // the call, because runCatching absorbs the read error.
            responseLog.appendNetworkBody(
                peeked?.let {
                    NetworkBodyLog(
                        String(it.copyOf(minOf(it.size.toLong(), MAX_BODY_BYTES).toInt()), body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8),
                        truncated = it.size > MAX_BODY_BYTES
                    )
                } ?: NetworkBodyLog("<body unavailable>")
            )
        }
        responseLog.append("=========================================")
        CoreLogger.network(TAG, responseLog.toString(), url = url, rawText = true)
        return response
    }

    private companion object {
        const val TAG = "CoreNetwork"
        const val MAX_BODY_BYTES = CoreNetworkConfig.DEFAULT_MAX_LOG_BODY_BYTES
    }
}
