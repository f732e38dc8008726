/*
 * Retries a request once with a new token when the response status is 401, 402 or 424. A ticket
 * taken before the request is sent and the Authorization header that was sent go to the
 * coordinator, along with a cancel check, a current-token reader and tryRefreshToken. Token-free
 * paths, a missing provider, a failed or blank refresh and a canceled call all return the first
 * response.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp 拦截器：检测 HTTP token 过期状态码（401/402/424），通过
 * [CoreTokenRefreshCoordinator] 刷新 token 并自动重试原请求。
 */
internal class CoreNetworkTokenRefreshInterceptor(
    private val configProvider: () -> CoreNetworkConfig,
    private val refreshCoordinator: CoreTokenRefreshCoordinator = CoreTokenRefreshCoordinator(),
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Taken before proceed, so the ticket reflects the state from before this request went
        // out.
        val ticketBeforeProceed = refreshCoordinator.ticket()
        val response = chain.proceed(originalRequest)
        if (response.code.isTokenRefreshHttpStatus()) {
            val config = configProvider()
            // Query and fragment are stripped, so query parameters never appear in logs.
            val logUrl = originalRequest.url.newBuilder()
                .query(null)
                .fragment(null)
                .build()
                .toString()
            val tokenFreePath = originalRequest.url.isTokenFreePath(config.tokenFreePathKeywords)
            logWarn("收到 ${response.code}，准备判断是否刷新 token url=$logUrl tokenFree=$tokenFreePath")
            if (tokenFreePath) {
                logWarn("当前请求命中免 token 路径，跳过 token 刷新 url=$logUrl")
                return response
            }
            val refreshProvider = config.tokenRefreshProvider
            if (refreshProvider == null) {
                logWarn("tokenRefreshProvider 为空，无法刷新 token")
                return response
            }
            // An absent header is passed as an empty string, not null.
            val capturedAuthorization = originalRequest.header("Authorization").orEmpty()
            val latestToken = try {
                refreshCoordinator.refresh(
                    ticket = ticketBeforeProceed,
                    failedAuthorization = capturedAuthorization,
                    isCanceled = { chain.call().isCanceled() },
                    currentToken = { configProvider().accessTokenProvider?.invoke() },
                    refreshToken = ::tryRefreshToken,
                )
            } catch (error: Exception) {
                // Cancellation is rethrown instead of being logged and turned into the original
                // response.
                if (error is CancellationException) throw error
                logWarn("token 刷新失败: ${error.message}", error)
                return response
            }
            // Also gives up if the call was canceled while the refresh ran.
            if (latestToken.isNullOrBlank() || chain.call().isCanceled()) {
                logWarn("token 刷新返回为空，无法重试原请求 url=$logUrl")
                return response
            }
            // Remove then add leaves exactly one Authorization header, holding the normalized
            // bearer value.
            val retryRequest = originalRequest.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", CoreAuthorization.normalizeBearer(latestToken))
                .build()
            // The first response is closed only on this path, because its body is dropped. Every
            // other path returns it open to the caller.
            response.close()
            logInfo("token 刷新成功，准备重试原请求 url=$logUrl")
            // There is only one retry: this response is returned even if it again has a refresh
            // status.
            return chain.proceed(retryRequest)
        }
        return response
    }

    /**
     * Reads the provider again from configProvider instead of reusing the one checked in
     * intercept.
     */
    private fun tryRefreshToken(): String? {
        val refreshProvider = configProvider().tokenRefreshProvider
        if (refreshProvider == null) {
            logWarn("tokenRefreshProvider 为空，无法刷新 token")
            return null
        }
        return refreshProvider()
    }

    private fun logInfo(message: String) {
        CoreLogger.network(TAG, message)
    }

    /**
     * A throwable raises the log level from warning to error.
     */
    private fun logWarn(message: String, throwable: Throwable? = null) {
        if (throwable == null) {
            CoreLogger.w(TAG, message)
        } else {
            CoreLogger.e(TAG, message, throwable)
        }
    }

    private companion object {
        const val TAG = "TokenRefresh"
    }
}

/**
 * 判断是否为需要刷新 token 的 HTTP 状态码
 */
internal fun Int.isTokenRefreshHttpStatus(): Boolean = this == 401 || this == 402 || this == 424
