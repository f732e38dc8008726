/*
 * Distinguishes the not installed, installed and update available states for an app.
 */
package com.selvero.xyxpos.manager.bean

enum class AppManagerInstallState {
    NOT_INSTALLED,
    INSTALLED,
    UPDATE_AVAILABLE
}
