/*
 * Keeps one request deadline per thread, measured in System.nanoTime units. within() sets the
 * deadline around a blocking block, and context() and captureContext() carry it into coroutines.
 * remainingNanos() gives network code the time left, or fails with a TIMEOUT exception once the
 * deadline has passed.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.asContextElement
import kotlin.coroutines.CoroutineContext

/** Thread-local request deadline; nested calls keep the tighter of the two deadlines. */
object CoreRequestBudget {
    private val deadline = ThreadLocal<Long>()

    private fun endingAt(timeoutMillis: Long): Long {
        require(timeoutMillis > 0L)
        val requestedDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        // Only a tighter deadline replaces the existing one. If an outer call has 1000 ms left and
        // an inner call asks for 3000 ms, the 1000 ms deadline stays.
        return deadline.get()?.let { minOf(it, requestedDeadline) } ?: requestedDeadline
    }

    fun <T> within(timeoutMillis: Long, block: () -> T): T {
        val previous = deadline.get()
        deadline.set(endingAt(timeoutMillis))
        return try {
            block()
        } finally {
            // The deadline is restored in finally, so a failing block cannot leave a nested
            // deadline on the thread.
            deadline.set(previous)
        }
    }

    /**
     * The deadline is computed when the context is created, not when the coroutine starts.
     * asContextElement sets the value on each thread while the coroutine runs there.
     */
    fun context(timeoutMillis: Long): CoroutineContext =
        deadline.asContextElement(endingAt(timeoutMillis))

    /** Carries the current thread's deadline into a coroutine context. */
    fun captureContext(): CoroutineContext =
        deadline.asContextElement(deadline.get())

    internal fun remainingNanos(): Long? {
        val currentDeadline = deadline.get() ?: return null
        val remaining = currentDeadline - System.nanoTime()
        // When no deadline is set, null means there is no limit. Otherwise a deadline 10 ms away
        // yields 10,000,000, and zero or a negative value throws.
        return remaining.takeIf { it > 0L } ?: throw CoreNetworkException(
            CoreNetworkErrorType.TIMEOUT,
            "ONLINE_ATTEMPT_BUDGET_EXHAUSTED",
        )
    }

}
