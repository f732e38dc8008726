@file:JvmName("ComposeWindowMetricsKt")

package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * The default is an unmeasured 0 by 0 window, so helpers fall back.
 */
val LocalComposeWindowMetrics = staticCompositionLocalOf {
    ComposeWindowMetrics(
        availableWidth = 0.dp,
        availableHeight = 0.dp,
        portraitHost = null
    )
}
