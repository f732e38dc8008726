package com.selvero.xyxpos.core.network

/**
 * 判断是否为需要刷新 token 的 HTTP 状态码
 */
internal fun Int.isTokenRefreshHttpStatus(): Boolean = this == 401 || this == 402 || this == 424
