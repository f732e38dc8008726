/*
 * Pairs an image URL with its crop flag as a value-equality key.
 */
package com.selvero.xyxpos.core.ui.image

internal data class CoreRemoteImageRequestKey(
    val imageUrl: String,
    val circleCrop: Boolean,
)
