/*
 * Decides which permission names are handed to XXPermissions. Only when a device below API 33 runs
 * an app targeting 33+ and READ_EXTERNAL_STORAGE is requested are both legacy storage names
 * replaced by the three READ_MEDIA_* names. Other entries keep their order and duplicates are
 * removed; in all other cases the input list is returned unchanged.
 */
package com.selvero.xyxpos.core.permission

import android.Manifest
import android.os.Build

object CorePermissionRequestPolicy {
    fun libraryPermissions(permissions: List<String>, sdkInt: Int, targetSdk: Int): List<String> {
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU || targetSdk < Build.VERSION_CODES.TIRAMISU) {
            return permissions
        }
        if (Manifest.permission.READ_EXTERNAL_STORAGE !in permissions) {
            return permissions
        }
        val otherPermissions = permissions.filterNot {
            it == Manifest.permission.READ_EXTERNAL_STORAGE ||
                it == Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return (
            otherPermissions +
                listOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
            ).distinct()
    }
}
