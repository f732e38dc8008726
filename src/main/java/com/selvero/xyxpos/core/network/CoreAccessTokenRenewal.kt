/*
 * Works out when an access token should be renewed, and runs a scheduler that waits until that
 * time and then calls refresh. accessTokenRenewal turns the token lifetime and the request start
 * time into a refresh instant on the elapsed-time clock. observeAccessTokenRenewal combines those
 * renewals with connectivity and restarts its wait whenever either one changes.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 访问令牌续期信息：令牌与计划续期的开机时钟时间（毫秒）。
 */
internal data class CoreAccessTokenRenewal(
    val accessToken: String,
    val refreshAtElapsedMillis: Long
)

/**
 * 根据访问令牌有效期计算续期时间：在到期前提前有效期的十分之一（最多 60 秒）续期；
 * 令牌与已有续期信息相同时沿用已有续期信息。
 */
internal fun accessTokenRenewal(
    accessToken: String?,
    expiresInSeconds: Long?,
    requestStartedAtElapsedMillis: Long,
    previous: CoreAccessTokenRenewal? = null
): CoreAccessTokenRenewal? {
    val token = accessToken?.takeIf { it.isNotBlank() } ?: return null
    /**
     * Confirming the same token again keeps its earlier refresh time, even when a new lifetime is
     * supplied.
     */
    if (previous?.accessToken == token) return previous
    val seconds = expiresInSeconds?.takeIf { it > 0 } ?: return null
    /**
     * Rejects a negative start time, and any lifetime whose millisecond value added to the start
     * would overflow Long.
     */
    if (requestStartedAtElapsedMillis < 0 ||
        seconds > (Long.MAX_VALUE - requestStartedAtElapsedMillis) / 1000L
    ) return null
    val expiresInMillis = seconds * 1000L
    /**
     * For example, 3600 s gives 3,600,000 ms, and a tenth of that (360,000) is capped to 60,000,
     * so refresh comes 60 s early; 300 s gives a 30,000 ms margin.
     */
    val margin = minOf(60_000L, expiresInMillis / 10L)
    return CoreAccessTokenRenewal(token, requestStartedAtElapsedMillis + expiresInMillis - margin)
}

/**
 * 访问令牌续期调度：仅在网络可用时执行续期，网络状态或续期信息变化都会取消旧的等待；
 * 离线期间不触发续期；等待前后访问令牌已变化则不刷新。
 */
internal suspend fun observeAccessTokenRenewal(
    renewals: Flow<CoreAccessTokenRenewal?>,
    connected: Flow<Boolean>,
    currentAccessToken: () -> String,
    nowElapsedMillis: () -> Long,
    refresh: suspend (CoreAccessTokenRenewal) -> Unit,
    wait: suspend (Long) -> Unit = { delay(it) }
) {
    // Mapping offline to null makes distinctUntilChanged emit again on reconnect, so collectLatest
    // cancels any pending wait and starts a fresh one.
    renewals.combine(connected.distinctUntilChanged()) { renewal, isConnected ->
        if (isConnected) renewal else null
    }.distinctUntilChanged().collectLatestIsolated { renewal ->
        if (renewal == null || currentAccessToken() != renewal.accessToken) return@collectLatestIsolated
        val delayMillis =
            (renewal.refreshAtElapsedMillis - nowElapsedMillis()).coerceAtLeast(0L)
        if (delayMillis > 0L) wait(delayMillis)
        // Checked again after the wait, because the token may have been replaced while this
        // coroutine was suspended.
        if (currentAccessToken() == renewal.accessToken) refresh(renewal)
    }
}
