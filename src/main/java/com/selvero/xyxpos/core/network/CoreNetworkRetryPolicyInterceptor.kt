package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Removes the Retry-After header from HTTP 503 responses.
 * All other responses are returned unchanged.
 */
internal class CoreNetworkRetryPolicyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Only a 503 is rebuilt. newBuilder keeps the original body, so nothing is read here.
        return if (response.code == 503) {
            response.newBuilder().removeHeader("Retry-After").build()
        } else {
            response
        }
    }
}
