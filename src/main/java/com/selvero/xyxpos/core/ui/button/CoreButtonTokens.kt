/*
 * Holds the shared colors, pill shape and sizes for core buttons. Sizes are stored as raw Float dp
 * values rather than Dp, so a caller must convert them before passing them to layout code.
 */
package com.selvero.xyxpos.core.ui.button

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.selvero.xyxpos.core.ui.theme.BrandOrange

object CoreButtonTokens {
    val PrimaryContainer = BrandOrange
    val PrimaryContent = Color(0xFFFFFFFF)
    val SecondaryContainer = Color(0xFFFFFFFF)
    val SecondaryContent = Color(0xFF364153)
    val SelectedContainer = Color(0xFFFFF5EE)
    val Outline = Color(0xFFD1D5DC)
    val DisabledContainer = Color(0xFFE4E4E4)
    val DisabledContent = Color(0xFF9C9C9C)

    val PillShape: Shape = CircleShape
    const val StandardHeightDp = 60f
    const val ProminentHeightDp = 76f
    const val BorderWidthDp = 1f
    const val HorizontalPaddingDp = 20f
}
