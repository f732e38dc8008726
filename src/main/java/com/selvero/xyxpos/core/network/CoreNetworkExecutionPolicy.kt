/*
 * Tunes an OkHttp builder with one overall call timeout, HTTP/1.1 only, and a pool of up to 8 idle
 * connections kept for 30 seconds. OkHttp's own retry on connection failure is turned off, and
 * `CoreNetworkRetryPolicyInterceptor` is added as a network interceptor.
 */
package com.selvero.xyxpos.core.network

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import java.util.concurrent.TimeUnit

internal fun OkHttpClient.Builder.applyExecutionPolicy(
    requestTimeoutMillis: Long,
): OkHttpClient.Builder = apply {
    // The call timeout bounds the whole call, including redirects and interceptor work, not a
    // single read or connect.
    callTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
    protocols(listOf(Protocol.HTTP_1_1))
    connectionPool(ConnectionPool(8, 30L, TimeUnit.SECONDS))
    retryOnConnectionFailure(false)
    addNetworkInterceptor(CoreNetworkRetryPolicyInterceptor())
}
