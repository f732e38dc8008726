/*
 * Process-wide holder of update progress, exposed read-only through state. phase() keeps the byte
 * and countdown fields, while download() and countdown() replace the whole snapshot and zero the
 * fields they don't set.
 */
package com.selvero.xyxpos.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object CoreAppUpdateProgress {
    private val current = MutableStateFlow(CoreAppUpdateProgressSnapshot())
    val state: StateFlow<CoreAppUpdateProgressSnapshot> = current.asStateFlow()
    /**
     * Volatile so a callback stored on one thread is seen by readers on another.
     */
    @Volatile var retryFromMaster: (() -> Unit)? = null
    fun phase(phase: CoreAppUpdatePhase) = current.update { it.copy(phase = phase) }
    fun download(bytes: Long, total: Long) {
        current.value = CoreAppUpdateProgressSnapshot(CoreAppUpdatePhase.DOWNLOADING, bytes, total)
    }
    fun countdown(seconds: Int) {
        current.value = CoreAppUpdateProgressSnapshot(CoreAppUpdatePhase.COUNTDOWN, 0L, 0L, seconds)
    }
}
