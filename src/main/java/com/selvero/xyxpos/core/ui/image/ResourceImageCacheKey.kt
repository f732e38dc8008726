/*
 * Cache key that is equal only when resource, sample size, density and night mode all match.
 */
package com.selvero.xyxpos.core.ui.image

internal data class ResourceImageCacheKey(
    val imageResId: Int,
    val sampleSize: Int,
    val densityDpi: Int,
    val nightMode: Int
)
