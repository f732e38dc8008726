/*
 * History sync counts as busy if its idle window or the transition gate blocks.
 */
package com.selvero.xyxpos.core.app

object CoreHistorySyncPriority {
    val window = HistorySyncIdleWindow()

    fun isBusy(): Boolean = window.isBusy() || CorePageTransitionGate.isBackgroundWorkBlocked()
}
