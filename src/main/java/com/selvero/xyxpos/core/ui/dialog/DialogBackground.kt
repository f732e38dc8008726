/*
 * Describes a dialog backdrop as one of three variants: a solid color, a single tinted image, or a
 * layered image; being sealed, a renderer can handle every case exhaustively.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale

sealed interface DialogBackground {
    data class ImageBackground(
        val imageResId: Int,
        val contentScale: ContentScale = ContentScale.Crop,
        val sampleSize: Int = 1,
        val overlayColor: Color = Color.Transparent
    ) : DialogBackground

    data class ColorBackground(val color: Color) : DialogBackground

    /**
     * The blur radius is given in dp, and both default overlay colors carry partial alpha.
     */
    data class LayeredImageBackground(
        val imageResId: Int,
        val contentScale: ContentScale = ContentScale.Crop,
        val dimColor: Color = Color(0x66000000),
        val blurRadiusDp: Float = 12f,
        val blurOverlayColor: Color = Color(0x80131326)
    ) : DialogBackground
}
