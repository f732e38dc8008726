/*
 * Unchecked exception that carries a classified network failure, with an optional status or
 * business code, the server's message and text for the user.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText

class CoreNetworkException(
    val errorType: CoreNetworkErrorType,
    override val message: String,
    override val cause: Throwable? = null,
    val code: Int? = null,
    val businessRejected: Boolean = false,
    val serverMessage: String? = null,
    val serverResponseText: String? = null,
    val userText: CoreText? = null,
) : RuntimeException(message, cause) {
    /**
     * True for every HTTP and BUSINESS error, whatever businessRejected holds; other types count
     * only when that flag is set.
     */
    val requestRejected: Boolean
        get() = businessRejected || errorType == CoreNetworkErrorType.BUSINESS || errorType == CoreNetworkErrorType.HTTP
}
