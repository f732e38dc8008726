/*
 * Bundles a pending app action's title resource, app name and optional package with an awaitable
 * Unit signal.
 */
package com.selvero.xyxpos.manager.bean

import kotlinx.coroutines.CompletableDeferred

class AppManagerActionPreparation(
    val titleRes: Int,
    val appName: String,
    val openingPackageName: String? = null
) {
    val drawn = CompletableDeferred<Unit>()
}
