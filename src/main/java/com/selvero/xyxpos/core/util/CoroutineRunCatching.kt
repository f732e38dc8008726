/*
 * Catches failures into a Result like runCatching, but rethrows CancellationException so coroutine
 * cancellation still propagates; the second overload runs block on a receiver.
 */
package com.selvero.xyxpos.core.util

import java.util.concurrent.CancellationException

inline fun <T> runCatchingPreservingCancellation(block: () -> T): Result<T> =
    runCatching(block).onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
    }

inline fun <R, T> R.runCatchingPreservingCancellation(block: R.() -> T): Result<T> =
    runCatching(block).onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
    }
