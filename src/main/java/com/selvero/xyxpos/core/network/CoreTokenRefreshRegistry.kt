/*
 * Hands out one lazily created coordinator per exact base URL string, kept in a concurrent map.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.ConcurrentHashMap

internal class CoreTokenRefreshRegistry {
    private val coordinators = ConcurrentHashMap<String, CoreTokenRefreshCoordinator>()

    /** 同一 endpoint 共享刷新状态，不同 endpoint 互不阻塞。 */
    fun forEndpoint(baseUrl: String): CoreTokenRefreshCoordinator =
        coordinators.getOrPut(baseUrl) { CoreTokenRefreshCoordinator() }
}
