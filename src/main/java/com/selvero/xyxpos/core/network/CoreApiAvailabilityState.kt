/*
 * Immutable snapshot of backend availability, with the last HTTP code, error text, request path
 * and change time.
 */
package com.selvero.xyxpos.core.network

data class CoreApiAvailabilityState(
    val availability: CoreApiAvailability = CoreApiAvailability.UNKNOWN,
    val lastHttpCode: Int? = null,
    val lastError: String = "",
    val changedAtMillis: Long = System.currentTimeMillis(),
    val requestPath: String = "",
)
