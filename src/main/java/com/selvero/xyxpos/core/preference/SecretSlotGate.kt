/*
 * Serialises work per string key. Each key maps to a shared entry holding a ReentrantLock and a
 * user count. Callers poll that lock until it frees or the wait budget runs out, run their block
 * while holding it, and drop the entry once no thread references it.
 */
package com.selvero.xyxpos.core.preference

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * 按键分配带锁的槽位，等待超过 waitMillis 时抛出超时异常。
 * 引用计数在最后一个使用者退出时回收槽位。
 */
internal class SecretSlotGate(
    private val waitMillis: Long = 10_000L,
) {
    private val entries = mutableMapOf<String, Entry>()

    /**
     * Tries the lock in 25 ms attempts so validateOrigin runs between tries. With the default
     * 10000 ms budget, that is roughly 400 attempts before a timeout.
     */
    fun <T> withKey(key: String, validateOrigin: () -> Unit = {}, block: () -> T): T {
        val entry = synchronized(entries) {
            val current = entries.getOrPut(key, ::Entry)
            // The user is counted before waiting, so the entry stays mapped. Otherwise a finishing
            // thread could remove it and later callers would get a different lock.
            current.users++
            current
        }
        var acquired = false
        try {
            val waitStartNanos = System.nanoTime()
            while (true) {
                validateOrigin()
                acquired = entry.lock.tryLock(25, TimeUnit.MILLISECONDS)
                if (acquired) break
                val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStartNanos)
                if (elapsedMillis >= waitMillis) {
                    throw SecretSlotWaitTimeoutException(key, waitMillis)
                }
            }
            validateOrigin()
            return block()
        } finally {
            if (acquired) entry.lock.unlock()
            synchronized(entries) {
                if (--entry.users == 0) entries.remove(key)
            }
        }
    }

    private class Entry {
        val lock = ReentrantLock()
        var users = 0
    }
}
