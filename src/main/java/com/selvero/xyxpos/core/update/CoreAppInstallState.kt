/*
 * Stages of an install record, stored and parsed by enum name.
 */
package com.selvero.xyxpos.core.update

internal enum class CoreAppInstallState {
    READY,
    STAGING,
    SUBMITTED,
    WAITING_USER,
    CANCELLED,
    FAILED,
    INSTALLED
}
