/*
 * Holds one link snapshot and derives two version flags from its local and master version strings.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.update.isNewAppVersion

data class CoreMasterConnectionState(
    // Role-authorization blocker; also set by CoreMasterConnection.update on version mismatch.
    val blocked: Boolean = false,
    // True once POS role has been identified.
    val isPos: Boolean = false,
    val localVersion: String = "",
    val masterVersion: String? = null,
    val discoveryConfirmed: Boolean = false,
) {
    /**
     * No master version means no block; otherwise the comparison is exact, so "2.0" against "2.0 "
     * still blocks.
     */
    val versionBlocked: Boolean
        get() = masterVersion != null && (
            localVersion.isBlank() ||
                masterVersion.isBlank() ||
                localVersion != masterVersion
            )

    /**
     * Any exception from isNewAppVersion yields false, so this can stay false while versionBlocked
     * is true.
     */
    val requiresAppUpdate: Boolean
        get() = masterVersion != null && localVersion.isNotBlank() &&
            kotlin.runCatching { isNewAppVersion(localVersion, masterVersion) }.getOrDefault(false)
}
