/*
 * OkHttp interceptor that stamps each request with configured headers and, where needed, a bearer
 * token. On each call it reads the config fresh, merges common and then dynamic headers, and
 * decides whether `shopId` may come only from those configured maps. It then adds Authorization
 * unless the URL path matches a token-free keyword. A missing token can abort the call with
 * `CoreSkipRequestException`, which the error handler maps to SKIPPED.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.HttpUrl
import okhttp3.Request

internal class CoreNetworkHeaderInterceptor(
    private val configProvider: () -> CoreNetworkConfig,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read on every request, so config changes apply without rebuilding the client.
        val config = configProvider()
        val originalRequest = chain.request()
        // A missing header or any value other than "true", ignoring case, keeps the shop context.
        val skipShopContext = originalRequest.header(CoreNetworkHeader.SKIP_SHOP_CONTEXT)
            ?.equals("true", ignoreCase = true)
            ?: false
        val dynamicHeaders = config.dynamicHeadersProvider?.getHeaders().orEmpty()
        // Enforcement turns on when the config asks for it, or when either header map holds a
        // shopId key, e.g. common headers {"ShopId": "12"}.
        val enforceTrustedShopContext = shouldEnforceTrustedShopContext(
            config.enforceTrustedShopContext,
            config.commonHeaders.keys,
            dynamicHeaders.keys,
        )
        // The dynamic map's shop id wins over the common one; blank values count as absent.
        val shopIdScope = dynamicHeaders.shopContextValue()
            ?: config.commonHeaders.shopContextValue()

        val finalRequest = originalRequest.withConfiguredHeaders(
            config.commonHeaders,
            dynamicHeaders,
            shopIdScope,
            enforceTrustedShopContext,
            skipShopContext,
        )
        val requestBuilder = finalRequest.newBuilder()
        // The token-free check uses the caller's original URL.
        if (!originalRequest.url.isTokenFreePath(config.tokenFreePathKeywords)) {
            val token = config.accessTokenProvider?.invoke().orEmpty()
            if (token.isNotBlank()) {
                requestBuilder.header(
                    CoreNetworkHeader.AUTHORIZATION,
                    CoreAuthorization.normalizeBearer(token),
                )
            } else if (config.skipProtectedRequestWhenTokenMissing) {
                // Thrown before `proceed`, so no network call is made.
                throw CoreSkipRequestException()
            }
        }
        return chain.proceed(requestBuilder.build())
    }
}

internal fun Request.withConfiguredHeaders(
    commonHeaders: Map<String, String>,
    dynamicHeaders: Map<String, String>,
    trustedShopId: String?,
    enforceTrustedShopContext: Boolean,
    skipShopContext: Boolean
): Request {
    val builder = newBuilder().header("Content-Type", "application/json")
    // With skip or enforcement on, any shopId the caller set is dropped, so under enforcement only
    // the configured value can be sent.
    if (skipShopContext || enforceTrustedShopContext) {
        builder.removeHeader("shopId")
    }
    // shopId keys are skipped here; `header` replaces same-name values, so a dynamic header
    // overrides a common one with the same name.
    commonHeaders.forEach { (key, value) ->
        if (!isShopContextKey(key)) {
            builder.header(key, value)
        }
    }
    dynamicHeaders.forEach { (key, value) ->
        if (!isShopContextKey(key)) {
            builder.header(key, value)
        }
    }
    // E.g. enforcement on, no skip, trustedShopId "12" sends "shopId: 12"; a null or blank id
    // sends no shopId at all.
    if (!skipShopContext && enforceTrustedShopContext) {
        if (!trustedShopId.isNullOrBlank()) {
            builder.header("shopId", trustedShopId)
        }
    }
    return builder.build()
}

internal fun shouldEnforceTrustedShopContext(
    explicitEnforcement: Boolean,
    vararg contextKeySets: Set<String>
): Boolean {
    if (explicitEnforcement) {
        return true
    }
    return contextKeySets.any { keys ->
        keys.any { key -> isShopContextKey(key) }
    }
}

private fun isShopContextKey(key: String): Boolean {
    return key.equals("shopId", ignoreCase = true)
}

internal fun Map<String, String>.shopContextValue(): String? {
    // With keys that differ only by case, such as "shopId" and "SHOPID", the entry later in
    // iteration order wins.
    return entries.lastOrNull { (key, _) -> isShopContextKey(key) }
        ?.value
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

internal fun HttpUrl.isTokenFreePath(pathKeywords: List<String>): Boolean {
    // "/api/login/" becomes "/api/login"; the root "/" trims to blank and is restored to "/".
    val activePath = encodedPath.trimEnd('/').ifBlank { "/" }
    // Each keyword drops any query or fragment and its outer slashes; a keyword that ends up blank
    // never matches.
    return pathKeywords.any { keyword ->
        val normalizedKeyword = keyword
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim('/')
            .takeIf { it.isNotBlank() }
            ?: return@any false
        val tokenFreePath = "/$normalizedKeyword"
        // Matches whole trailing segments: "auth/login" matches "/v1/auth/login" but not
        // "/v1/myauth/login".
        activePath == tokenFreePath || activePath.endsWith(tokenFreePath)
    }
}
