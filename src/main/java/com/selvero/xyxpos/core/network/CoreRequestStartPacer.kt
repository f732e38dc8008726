/*
 * Spaces request starts at least 200 ms apart for all callers that share one instance. A fair lock
 * lets callers through one at a time in arrival order. The caller holding the lock sleeps in
 * slices until the interval has passed, checking for cancellation between slices. The clock and
 * sleep functions can be replaced through the constructor.
 */
package com.selvero.xyxpos.core.network

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/** Spaces request starts at least INTERVAL_NANOS apart, sleeping in short slices to notice cancellation. */
class CoreRequestStartPacer(
    private val nanoTime: () -> Long = System::nanoTime,
    private val sleepNanos: (Long) -> Unit = { nanos ->
        TimeUnit.NANOSECONDS.sleep(nanos)
    },
) {
    // The lock is held while the caller sleeps, so later callers queue behind it in FIFO order.
    private val lock = ReentrantLock(true)
    private var lastStartNanos: Long? = null

    @Throws(IOException::class)
    fun awaitTurn(isCanceled: () -> Boolean) {
        try {
            // The lock is taken outside the inner try, so finally only unlocks a lock that was
            // actually acquired.
            lock.lockInterruptibly()
            try {
                while (!isCanceled()) {
                    val currentNanos = nanoTime()
                    // The first caller has no previous start and goes at once. After a start at
                    // t=0, a caller arriving at t=120 ms waits 80 ms: it sleeps 50 ms, then 30 ms.
                    val waitNanos = lastStartNanos
                        ?.let { INTERVAL_NANOS - (currentNanos - it) }
                        ?: 0L
                    if (waitNanos <= 0L) {
                        lastStartNanos = currentNanos
                        return
                    }
                    sleepNanos(minOf(waitNanos, CANCEL_CHECK_NANOS))
                }
                // A canceled caller leaves lastStartNanos unchanged, so it does not delay the next
                // caller.
                throw IOException("Canceled")
            } finally {
                lock.unlock()
            }
        } catch (error: InterruptedException) {
            // The interrupt flag is restored before rethrowing as an IOException, so code further
            // up can still see the interrupt.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("\u57fa\u7840\u8d44\u6599\u8bf7\u6c42\u6392\u961f\u88ab\u4e2d\u65ad").apply {
                initCause(error)
            }
        }
    }

    private companion object {
        val INTERVAL_NANOS: Long = TimeUnit.MILLISECONDS.toNanos(200L)
        val CANCEL_CHECK_NANOS = TimeUnit.MILLISECONDS.toNanos(50)
    }
}
