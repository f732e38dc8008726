/*
 * Bundles the context, update info, file, host flag and failure callback for a pending install,
 * plus a mutable permission-wait flag.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import java.io.File

internal class CoreAppUpdatePendingInstall(
    val context: Context,
    val info: CoreAppUpdateInfo,
    val file: File,
    val host: Boolean,
    val onFailure: (Throwable) -> Unit
) {
    var awaitingPermission: Boolean = false
}
