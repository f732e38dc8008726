/*
 * Failure categories that the error handler assigns to `CoreNetworkException`.
 */
package com.selvero.xyxpos.core.network

enum class CoreNetworkErrorType {
    CONNECT,
    TIMEOUT,
    HTTP,
    BUSINESS,
    PARSE,
    SKIPPED,
    UNKNOWN,
}
