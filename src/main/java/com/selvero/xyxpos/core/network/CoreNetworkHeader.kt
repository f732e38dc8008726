/*
 * Header names and fixed values for network requests. The `*_VALUE` constants are whole "Name:
 * true" lines, the form taken by Retrofit's `@Headers` annotation.
 */
package com.selvero.xyxpos.core.network

object CoreNetworkHeader {
    const val CONTENT_TYPE = "Content-Type"
    const val AUTHORIZATION = "Authorization"
    const val SKIP_COMMON_PARAMS = "X-Core-Skip-Common-Params"
    const val SKIP_SHOP_CONTEXT = "X-Core-Skip-Shop-Context"
    const val JSON_VALUE = "application/json"
    const val SKIP_COMMON_PARAMS_VALUE = "$SKIP_COMMON_PARAMS: true"
    const val SKIP_SHOP_CONTEXT_VALUE = "$SKIP_SHOP_CONTEXT: true"

    const val APP_COUNTRY = "App-Country"

    const val APP_ENV = "App-Env"
    const val ACCEPT_LANGUAGE = "Accept-Language"
    const val TIME_ZONE = "Time-Zone"
    /**
     * These two names are lowercase custom headers; the interceptor matches "shopId" by literal
     * text, ignoring case, rather than through this constant.
     */
    const val DEVICE_SN = "deviceSn"
    const val SHOP_ID = "shopId"
}
