/*
 * Holds the settings for drawing an activity background: the drawable and how to sample and scale
 * it, fallback and dim colours, blur radius and overlay, and an optional composable loader that
 * returns the bitmap.
 */
package com.selvero.xyxpos.core.base

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ActivityBackgroundSpec(
    @DrawableRes val imageResId: Int,
    val imageSampleSize: Int = 2,
    val imageContentScale: ContentScale = ContentScale.Crop,
    val fallbackColor: Color = Color(0xFF191714),
    val dimColor: Color = Color(0x66000000),
    val blurRadius: Dp = 12.dp,
    val blurOverlayColor: Color = Color(0x80131326),
    val imageLoader: (@Composable (spec: ActivityBackgroundSpec) -> ImageBitmap)? = null
)
