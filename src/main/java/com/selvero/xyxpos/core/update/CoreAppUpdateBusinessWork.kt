/*
 * Counts units of work that are running across the process and publishes the count as a StateFlow.
 * begin adds an entry under a lock with a new id and returns a handle; closing that handle removes
 * the entry, and track and trackSuspending run a block between the two.
 */
package com.selvero.xyxpos.core.update

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object CoreAppUpdateBusinessWork {
    private val monitor = Any()
    private var nextId = 0L
    private val active = linkedMapOf<Long, String>()
    private val count = MutableStateFlow(0)

    val activeCount: StateFlow<Int> = count.asStateFlow()

    // Registers a running unit of work; closing the returned handle releases it once.
    fun begin(context: String): Closeable {
        val id = synchronized(monitor) {
            nextId += 1
            active[nextId] = context
            count.value = active.size
            nextId
        }
        // Closing twice, from any thread, removes the entry only once.
        val released = AtomicBoolean(false)
        return Closeable {
            if (released.compareAndSet(false, true)) {
                synchronized(monitor) {
                    active.remove(id)
                    count.value = active.size
                }
            }
        }
    }

    inline fun <T> track(context: String, block: () -> T): T = begin(context).use { block() }

    /**
     * The finally releases the work whether block returns, throws or is cancelled.
     */
    suspend inline fun <T> trackSuspending(context: String, block: suspend () -> T): T =
        begin(context).let { work ->
            try {
                block()
            } finally {
                work.close()
            }
        }

    fun snapshot(): Map<Long, String> = synchronized(monitor) { active.toMap() }
}
