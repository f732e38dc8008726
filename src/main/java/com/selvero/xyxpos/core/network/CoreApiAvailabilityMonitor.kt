/*
 * Keeps one observable API reachability state that is replaced as a whole on every update.
 * markUnknown resets it to the defaults, markAvailable records the last HTTP code and request
 * path, and markUnavailable records the IOException message.
 */
package com.selvero.xyxpos.core.network

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object CoreApiAvailabilityMonitor {
    private val _state = MutableStateFlow(CoreApiAvailabilityState())
    val state: StateFlow<CoreApiAvailabilityState> = _state.asStateFlow()

    fun markUnknown() { _state.value = CoreApiAvailabilityState() }

    internal fun markAvailable(httpCode: Int, requestPath: String = "") {
        _state.value = CoreApiAvailabilityState(
            availability = CoreApiAvailability.AVAILABLE,
            lastHttpCode = httpCode,
            requestPath = requestPath
        )
    }

    /**
     * A null exception message is stored as an empty string.
     */
    internal fun markUnavailable(error: IOException) {
        _state.value = CoreApiAvailabilityState(
            availability = CoreApiAvailability.UNAVAILABLE,
            lastError = error.message.orEmpty()
        )
    }
}
