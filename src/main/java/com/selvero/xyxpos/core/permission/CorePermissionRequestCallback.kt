/*
 * Receives the outcome that requestRuntimePermissions reports once a request finishes.
 */
package com.selvero.xyxpos.core.permission

interface CorePermissionRequestCallback {
    fun onGranted(permissions: List<String>, allGranted: Boolean)
    fun onDenied(permissions: List<String>, doNotAskAgain: Boolean)
}
