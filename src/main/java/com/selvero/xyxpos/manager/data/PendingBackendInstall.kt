/*
 * Groups a key, package name, version code and file path as one immutable value.
 */
package com.selvero.xyxpos.manager.data

internal data class PendingBackendInstall(
    val key: String,
    val packageName: String,
    val versionCode: Long,
    val path: String
)
