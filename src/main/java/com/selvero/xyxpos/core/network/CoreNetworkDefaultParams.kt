/*
 * Builds the common parameters added to requests: a UTC `createTime` string and a `shopId` when
 * the supplier returns a positive value. `provider` defers `buildParams` to each call, so the time
 * is taken fresh per request.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.util.CoreTimeManager

object CoreNetworkDefaultParams {
    fun provider(
        shopIdProvider: (() -> Long?)? = null,
    ): CoreNetworkCommonParamsProvider =
        CoreNetworkCommonParamsProvider { buildParams(shopIdProvider = shopIdProvider) }

    fun buildParams(
        shopIdProvider: (() -> Long?)? = null,
    ): Map<String, Any?> {
        return buildMap {
            put("createTime", currentRequestTime())
            // Unlike the header builder, the shop id goes in as a Long, not a string.
            shopIdProvider?.invoke()
                ?.takeIf { it > 0L }
                ?.let { shopId ->
                    put("shopId", shopId)
                }
        }
    }

    private fun currentRequestTime(): String {
        return CoreTimeManager.currentUtcDateTime()
    }
}
