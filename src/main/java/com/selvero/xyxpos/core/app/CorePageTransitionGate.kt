package com.selvero.xyxpos.core.app

import android.os.SystemClock

object CorePageTransitionGate {
    /**
     * Background work waits this long after a page transition's first frame, so it does not
     * compete with the new page's first animation frames.
     */
    private const val SETTLE_WINDOW_MILLIS = 500L

    /** Null until a transition has rendered its first frame. */
    @Volatile
    private var renderedAtElapsedMillis: Long? = null

    /** 0 means the page was opened without a transition id, so nothing is marked. */
    fun markTransitionFirstFrameRendered(transitionId: Long) {
        if (transitionId == 0L) return
        renderedAtElapsedMillis = SystemClock.elapsedRealtime()
    }

    fun isBackgroundWorkBlocked(): Boolean {
        val renderedAt = renderedAtElapsedMillis ?: return false
        return SystemClock.elapsedRealtime() - renderedAt < SETTLE_WINDOW_MILLIS
    }
}
