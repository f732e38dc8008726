package com.selvero.xyxpos.core.storage

/** Local image file-picker entry; storageKind is only set for root entries. */
data class CoreLocalImageEntry(
    val path: String,
    val name: String,
    val directory: Boolean,
    val storageKind: CoreLocalImageStorageKind? = null,
)
