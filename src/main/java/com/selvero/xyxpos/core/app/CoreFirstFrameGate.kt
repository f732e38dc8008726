/*
 * Provides process-wide one-shot gates that startup code suspends on until screens report their
 * first drawn frames. Callers mark frames, and waiters resume once the matching deferred
 * completes. Completed gates stay open for the life of the process.
 */
package com.selvero.xyxpos.core.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

object CoreFirstFrameGate {
    const val EXTRA_POST_LOGIN_DESTINATION = "com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION"
    private const val STARTUP_DESTINATION_TIMEOUT_MILLIS = 15_000L

    /**
     * CompletableDeferred.complete is a no-op after the first call, so repeated marks are
     * harmless.
     */
    private val firstFrameRendered = CompletableDeferred<Unit>()
    private val startupDestinationFrameRendered = CompletableDeferred<Unit>()
    private val postLoginDestinationFrameRendered = CompletableDeferred<Unit>()

    fun markFirstFrameRendered(isStartupDestination: Boolean) {
        firstFrameRendered.complete(Unit)
        if (isStartupDestination) {
            startupDestinationFrameRendered.complete(Unit)
        }
    }

    suspend fun awaitFirstFrame() {
        firstFrameRendered.await()
    }

    // Returns null when the startup destination frame did not arrive within the timeout.
    suspend fun awaitStartupDestinationFrame(
        timeoutMillis: Long = STARTUP_DESTINATION_TIMEOUT_MILLIS,
    ): Unit? {
        firstFrameRendered.await()
        // A negative timeout is clamped to 0, so -5 becomes 0 and withTimeoutOrNull returns null
        // at once.
        val resolvedTimeout = timeoutMillis.coerceAtLeast(0L)
        return withTimeoutOrNull(resolvedTimeout) {
            startupDestinationFrameRendered.await()
        }
    }

    fun markPostLoginDestinationFrameRendered() {
        postLoginDestinationFrameRendered.complete(Unit)
    }
}
