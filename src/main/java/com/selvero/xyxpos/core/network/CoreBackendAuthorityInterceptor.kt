/*
 * Runs the optional authority hook before passing each request down the chain.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response

class CoreBackendAuthorityInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // A null hook skips the check, and a hook that throws stops the request before proceed.
        CoreBackendAuthority.requireAllowed?.invoke(chain.request())
        return chain.proceed(chain.request())
    }
}
