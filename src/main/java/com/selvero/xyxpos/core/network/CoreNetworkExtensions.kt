/*
 * Blocks on a Single and rethrows failures as `CoreNetworkException`, both on the stream's error
 * path and for anything `blockingGet` throws. CancellationException is passed through unchanged on
 * both paths, so cancellation is never reported as a network error.
 */
package com.selvero.xyxpos.core.network

import io.reactivex.Single
import java.util.concurrent.CancellationException

fun <T : Any> Single<T>.blockingGetNetwork(): T {
    return try {
        onErrorResumeNext { throwable ->
            Single.error<T>(
                if (throwable is CancellationException) {
                    throwable
                } else {
                    CoreNetworkErrorHandler.handle(throwable)
                },
            )
        }.blockingGet()
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Throwable) {
        // Covers anything `blockingGet` throws outside the converted stream error; handling an
        // exception that is already converted returns it unchanged.
        throw CoreNetworkErrorHandler.handle(throwable)
    }
}
