/*
 * Lets requests rejected with the same authorization share one token refresh, using a generation
 * counter as a ticket. Callers read ticket() before sending and pass it back with the
 * authorization that failed. Only a holder of the current ticket runs refreshToken. Every other
 * caller gets either a newer stored token or null.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.atomic.AtomicLong

internal class CoreTokenRefreshCoordinator {
    private val generation = AtomicLong()
    private var refreshing = false

    /** 读取当前刷新代次。 */
    fun ticket(): Long = generation.get()

    /**
     * 用显式代次决定冲刷和刷新，避免请求在不同刷新轮次之间晚到后互相覆盖。
     * shareFailureWithWaitingRequests 为 true 时失败也会推进代次，否则失败只释放本轮执行权。
     */
    @Synchronized
    fun refresh(
        ticket: Long,
        failedAuthorization: String,
        isCanceled: () -> Boolean,
        currentToken: () -> String?,
        refreshToken: () -> String?,
        shareFailureWithWaitingRequests: Boolean = true,
    ): String? {
        if (isCanceled()) return null

        val flushedAccessToken = currentToken().orEmpty()
        if (
            flushedAccessToken.isNotBlank() &&
            CoreAuthorization.normalizeBearer(flushedAccessToken) != failedAuthorization
        ) {
            // Another request has already stored a different token, so it is reused without
            // refreshing.
            return flushedAccessToken
        }
        // A changed generation means a refresh finished after this request read its ticket, so
        // this call returns null.
        if (generation.get() != ticket || refreshing) return null

        refreshing = true
        var refreshedAuthorization: String? = null
        try {
            refreshedAuthorization = refreshToken()
                ?.takeIf(String::isNotBlank)
                ?.takeIf { CoreAuthorization.normalizeBearer(it) != failedAuthorization }
                ?.takeUnless { _ -> isCanceled() }
        } finally {
            // With ticket 3, a successful refresh moves generation to 4, so late requests still
            // holding 3 return null instead of refreshing again.
            if (refreshedAuthorization != null || shareFailureWithWaitingRequests) {
                generation.incrementAndGet()
            }
            refreshing = false
        }
        return refreshedAuthorization
    }
}
