/*
 * Describes an APK's signers and signing history for the trust check.
 */
package com.selvero.xyxpos.core.packageinstall

internal data class CoreApkSignerIdentity(
    val currentSigners: Set<String>,
    val signingHistory: Set<String>,
    val hasMultipleSigners: Boolean
)
