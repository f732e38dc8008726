/*
 * Holds immutable network settings with defaults: base URL, timeouts, logging switches, fixed and
 * provider-supplied headers and params, token suppliers, token-exempt path keywords and extra
 * OkHttp interceptors.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor

/**
 * Being a data class, a variant is made with copy(), overriding only the fields that differ;
 * requestTimeoutMillis is in milliseconds while the other three timeouts are in seconds.
 */
data class CoreNetworkConfig(
    val defaultBaseUrl: String = "https://localhost/",
    val allowCleartextHttp: Boolean = true,
    val connectTimeoutSeconds: Long = 15,
    val readTimeoutSeconds: Long = 20,
    val writeTimeoutSeconds: Long = 20,
    val requestTimeoutMillis: Long = 20_000,
    val enableLog: Boolean = false,
    val logFullBodyText: Boolean = false,
    val logEndpointBodiesInDebug: Boolean = false,
    val maxLogBodyBytes: Long = DEFAULT_MAX_LOG_BODY_BYTES,
    val showSensitiveDataInDebugLog: Boolean = false,
    val commonHeaders: Map<String, String> = emptyMap(),
    val commonParams: Map<String, Any> = emptyMap(),
    val dynamicHeadersProvider: CoreNetworkHeadersProvider? = null,
    val dynamicParamsProvider: CoreNetworkCommonParamsProvider? = null,
    val enforceTrustedShopContext: Boolean = false,
    val accessTokenProvider: (() -> String)? = null,
    val loginTokenProvider: (() -> String)? = null,
    val skipProtectedRequestWhenTokenMissing: Boolean = false,
    val tokenRefreshProvider: (() -> String)? = null,
    val tokenFreePathKeywords: List<String> = DEFAULT_TOKEN_FREE_PATH_KEYWORDS,
    val interceptors: List<Interceptor> = emptyList()
) {
    companion object {
        /**
         * 1024 * 1024 is computed as Int, giving 1,048,576, which is widened to Long and fits well
         * below Int overflow.
         */
        const val DEFAULT_MAX_LOG_BODY_BYTES: Long = 1024 * 1024
        val DEFAULT_TOKEN_FREE_PATH_KEYWORDS: List<String> = listOf(
            "/auth/oauth2/token"
        )
    }
}
