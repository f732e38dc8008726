package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response

internal class CoreNetworkHeaderInterceptor(
    private val configProvider: () -> CoreNetworkConfig,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Config is read on every request, so changes apply without rebuilding the client.
        val config = configProvider()
        val originalRequest = chain.request()
        val skipShopContext = originalRequest.header(CoreNetworkHeader.SKIP_SHOP_CONTEXT)
            ?.equals("true", ignoreCase = true)
            ?: false
        // A missing dynamic provider yields an empty map.
        val dynamicHeaders = config.dynamicHeadersProvider?.getHeaders().orEmpty()
        val enforceTrustedShopContext = shouldEnforceTrustedShopContext(
            config.enforceTrustedShopContext,
            config.commonHeaders.keys,
            dynamicHeaders.keys,
        )
        // A shop id from the dynamic headers wins over one in the common headers.
        val shopIdScope = shopContextValue(dynamicHeaders)
            ?: shopContextValue(config.commonHeaders)

        val finalRequest = originalRequest.withConfiguredHeaders(
            config.commonHeaders,
            dynamicHeaders,
            shopIdScope,
            enforceTrustedShopContext,
            skipShopContext,
        )
        val requestBuilder = finalRequest.newBuilder()
        // Token-free paths get no Authorization header and are never skipped for a missing token.
        if (!isTokenFreePath(originalRequest.url, config.tokenFreePathKeywords)) {
            val token = config.accessTokenProvider?.invoke().orEmpty()
            if (token.isNotBlank()) {
                requestBuilder.header(
                    CoreNetworkHeader.AUTHORIZATION,
                    CoreAuthorization.normalizeBearer(token),
                )
            } else if (config.skipProtectedRequestWhenTokenMissing) {
                // The request is abandoned before sending; the error handler maps this to SKIPPED.
                throw CoreSkipRequestException()
            }
        }
        return chain.proceed(requestBuilder.build())
    }
}
