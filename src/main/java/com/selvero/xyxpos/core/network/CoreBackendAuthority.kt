/*
 * Holds the pluggable pre-request hook and the rule for which requests may reach the backend.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Request

/**
 * 后端请求权限入口。
 *
 * requireAllowed 由拦截器在请求发出前调用。
 */
object CoreBackendAuthority {
    @Volatile
    var requireAllowed: ((Request) -> Unit)? = null

    fun isRequestAllowed(
        backendReady: Boolean,
        path: String,
    ): Boolean {
        // Only the token path passes while the backend is not ready.
        return backendReady || path == "/auth/oauth2/token"
    }
}
