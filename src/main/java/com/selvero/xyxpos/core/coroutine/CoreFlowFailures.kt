/*
 * Collects a flow so that a failure while handling one value is reported and skipped, and
 * collection goes on. The owner text includes the value and is only built when a failure occurs.
 */
package com.selvero.xyxpos.core.coroutine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

suspend fun <T> Flow<T>.collectIsolated(action: suspend (T) -> Unit) {
    collect { value ->
        runIsolatedOperation(
            owner = { "FlowObserver value=$value" },
            block = {
                action(value)
            }
        )
    }
}

suspend fun <T> Flow<T>.collectLatestIsolated(action: suspend (T) -> Unit) {
    // When a newer value cancels an older handler, that cancellation is rethrown, not reported.
    collectLatest { value ->
        runIsolatedOperation(
            owner = { "LatestFlowObserver value=$value" },
            block = {
                action(value)
            }
        )
    }
}
