/*
 * Two keys are equal exactly when all five integer fields match.
 */
package com.selvero.xyxpos.core.ui.image

internal data class BlurCacheKey(
    val imageResId: Int,
    val blurRadiusKey: Int,
    val sampleSize: Int,
    val densityDpi: Int,
    val nightMode: Int,
)
