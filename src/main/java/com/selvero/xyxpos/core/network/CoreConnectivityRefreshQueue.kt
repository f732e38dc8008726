/*
 * Runs versioned reads on an executor with at most parallelism reads at once and a single waiting
 * slot. A submit whose version is below the highest seen completes with null at once. Otherwise it
 * becomes the latest and either starts in a free slot or takes the waiting slot, completing any
 * request it displaces with null. A started read is skipped if a newer version arrived first, and
 * its value is kept only if it is still the latest on finish. Finish then frees its slot or hands
 * it to the waiting request.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Runs versioned reads with bounded parallelism; a newer request replaces the pending one and outdated results complete as null.
 */
internal class CoreConnectivityRefreshQueue<T>(
    private val parallelism: Int,
    private val executor: Executor,
    private val onFailure: (String, Exception) -> Unit,
) {
    private class Request<T>(
        val version: Long,
        val context: String,
        val read: () -> T?,
    ) {
        val result: CompletableDeferred<T?> = CompletableDeferred()
    }

    private val admission = Any()
    private var active = 0
    /**
     * Starts at the minimum so the first submitted version is always accepted.
     */
    private var latestVersion = Long.MIN_VALUE
    private var pending: Request<T>? = null

    fun submit(version: Long, context: String, read: () -> T?): Deferred<T?> {
        val request = Request(version, context, read)
        val start: Request<T>?
        val replacedPending: Request<T>?
        val accepted: Boolean
        synchronized(admission) {
            // Only strictly lower versions are refused, so two submits with the same version can
            // both run.
            if (version < latestVersion) {
                accepted = false
                start = null
                replacedPending = null
            } else {
                accepted = true
                latestVersion = version
                replacedPending = pending
                pending = null
                if (active < parallelism) {
                    active += 1
                    start = request
                } else {
                    pending = request
                    start = null
                }
            }
        }
        // Results are completed and dispatch is called only after the lock is released.
        replacedPending?.result?.complete(null)
        if (accepted.not()) request.result.complete(null)
        start?.let(::dispatch)
        return request.result
    }

    private fun dispatch(request: Request<T>) {
        // Set once the task body starts. If execute throws after that, the body's finally has
        // already called finish, so the exception is rethrown instead of finishing twice.
        val dispatched = AtomicBoolean()
        try {
            executor.execute {
                dispatched.set(true)
                var value: T? = null
                try {
                    // Skips the read if a newer version was submitted while this one waited for a
                    // thread.
                    val current = synchronized(admission) { request.version == latestVersion }
                    if (current) value = request.read()
                } catch (exception: Exception) {
                    onFailure(
                        "${request.context} version=${request.version} stage=read",
                        exception,
                    )
                } finally {
                    finish(request, value)
                }
            }
        } catch (exception: Exception) {
            if (dispatched.get()) throw exception
            try {
                onFailure(
                    "${request.context} version=${request.version} stage=schedule",
                    exception,
                )
            } finally {
                // A failed schedule still calls finish, which frees the slot and starts the
                // waiting request.
                finish(request, null)
            }
        }
    }

    private fun finish(request: Request<T>, value: T?) {
        val next: Request<T>?
        val published: T?
        synchronized(admission) {
            // Example: version 3 finishes after version 4 was submitted, so its value is dropped
            // and its Deferred completes with null.
            published = value.takeIf { request.version == latestVersion }
            active -= 1
            next = pending
            if (next != null) {
                pending = null
                // The slot passes straight to the waiting request, so the net count of active
                // reads is unchanged.
                active += 1
            }
        }
        request.result.complete(published)
        next?.let(::dispatch)
    }
}
