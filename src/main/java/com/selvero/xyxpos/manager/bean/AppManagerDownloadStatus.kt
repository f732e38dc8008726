/*
 * Names each download state, including APK checks and unconfirmed installs.
 */
package com.selvero.xyxpos.manager.bean

enum class AppManagerDownloadStatus {
    IDLE,
    DOWNLOADING,
    VERIFYING_APK,
    PAUSED,
    COMPLETED,
    FAILED,
    APK_VALIDATION_FAILED,
    INSTALL_UNCONFIRMED
}
