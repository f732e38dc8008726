/*
 * Names each stage that update progress can report, from REQUIRED to FAILED.
 */
package com.selvero.xyxpos.core.update

enum class CoreAppUpdatePhase {
    REQUIRED,
    COUNTDOWN,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    FINISHING_BUSINESS,
    WAITING_PERMISSION,
    INSTALLING,
    FAILED
}
