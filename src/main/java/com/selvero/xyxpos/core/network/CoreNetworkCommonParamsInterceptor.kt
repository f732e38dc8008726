package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response

internal class CoreNetworkCommonParamsInterceptor(
    private val configProvider: () -> CoreNetworkConfig
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val config = configProvider()
        val skipShopContext = chain.request().header("X-Core-Skip-Shop-Context")
            .equals("true", ignoreCase = true)
        val skipCommonParams = chain.request().header("X-Core-Skip-Common-Params")
            .equals("true", ignoreCase = true)
        // Both control headers are read first and then stripped, so they never reach the server.
        val request = chain.request().newBuilder()
            .removeHeader("X-Core-Skip-Shop-Context")
            .removeHeader("X-Core-Skip-Common-Params")
            .build()
        val configCommonParams = config.commonParams.filterValues { !it?.toString().isNullOrBlank() }
        val dynamicCommonParams = config.dynamicParamsProvider
            ?.getParams()
            .orEmpty()
            .filterValues { !it?.toString().isNullOrBlank() }
        val enforceTrustedShopContext = shouldEnforceTrustedShopContext(
            config.enforceTrustedShopContext,
            configCommonParams.keys,
            dynamicCommonParams.keys
        )
        // With enforcement on, shopId comes only from the request's shopId header and must parse
        // to a positive Long; otherwise dynamic params win over config params.
        val trustedShopId = if (config.enforceTrustedShopContext) {
            request.header("shopId")?.toLongOrNull()?.takeIf { it > 0L }
        } else {
            shopContextParamValue(dynamicCommonParams) ?: shopContextParamValue(configCommonParams)
        }

        // Nothing is added here, and addShopContextWhenMissing is false, so an existing shopId is
        // replaced or removed but never added.
        if (skipCommonParams) {
            return chain.proceed(
                request.withCoreCommonParams(
                    params = emptyMap(),
                    trustedShopId = trustedShopId,
                    enforceTrustedShopContext = enforceTrustedShopContext,
                    skipShopContext = skipShopContext,
                    addShopContextWhenMissing = false
                )
            )
        }

        // Dynamic params overwrite config params with the same key; shopId keys are dropped from
        // both so only trustedShopId can supply it.
        val commonParams = linkedMapOf<String, Any?>().apply {
            putAll(configCommonParams.filterKeys { !it.isShopContextParamKey() })
            putAll(dynamicCommonParams.filterKeys { !it.isShopContextParamKey() })
            if (!skipShopContext && trustedShopId != null) {
                put("shopId", trustedShopId)
            }
        }
        return chain.proceed(
            request.withCoreCommonParams(
                params = commonParams,
                trustedShopId = trustedShopId,
                enforceTrustedShopContext = enforceTrustedShopContext,
                skipShopContext = skipShopContext
            )
        )
    }
}
