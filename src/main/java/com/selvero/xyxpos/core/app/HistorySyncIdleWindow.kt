/*
 * Reports busy from each recorded input until idleMillis have passed on the monotonic elapsed
 * clock, and never reports busy before the first input.
 */
package com.selvero.xyxpos.core.app

import android.os.SystemClock

/**
 * 用户输入后的一段时间内视为忙碌，历史同步在此期间让路。
 */
class HistorySyncIdleWindow(
    private val idleMillis: Long = 3_000L,
) {
    /** Null until the first input is recorded. */
    @Volatile
    private var lastInputElapsedMillis: Long? = null

    fun recordInput() {
        lastInputElapsedMillis = SystemClock.elapsedRealtime()
    }

    fun isBusy(): Boolean {
        val lastInput = lastInputElapsedMillis ?: return false
        return SystemClock.elapsedRealtime() - lastInput < idleMillis
    }
}
