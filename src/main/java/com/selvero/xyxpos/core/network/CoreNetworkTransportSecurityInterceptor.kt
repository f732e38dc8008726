/*
 * Checks the URL of each request before sending it. requireSecureHttpUrl always runs with the
 * cleartext flag, and only when enforceTrustedAuthority is set is its result compared with
 * trustedBaseUrl's authority. The request then proceeds unchanged.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response

internal class CoreNetworkTransportSecurityInterceptor(
    private val allowCleartextHttp: Boolean,
    private val trustedBaseUrl: String,
    private val enforceTrustedAuthority: Boolean,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestUrl = chain.request().url.toString()
        val secureUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(requestUrl, allowCleartextHttp)
        if (enforceTrustedAuthority) {
            CoreTransportSecurityPolicy.requireSameHttpAuthority(secureUrl, trustedBaseUrl)
        }
        return chain.proceed(chain.request())
    }
}
