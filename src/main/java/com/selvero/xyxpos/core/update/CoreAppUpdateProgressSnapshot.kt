/*
 * Immutable progress value whose defaults mean a REQUIRED phase with nothing counted.
 */
package com.selvero.xyxpos.core.update

data class CoreAppUpdateProgressSnapshot(
    val phase: CoreAppUpdatePhase = CoreAppUpdatePhase.REQUIRED,
    val downloaded: Long = 0L,
    val total: Long = 0L,
    val remainingSeconds: Int = 0
)
