package com.selvero.xyxpos.core.base

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.image.rememberGaussianBlurredResourceImage
import com.selvero.xyxpos.core.ui.image.rememberResourceImage

@Composable
fun ActivityBackground(spec: ActivityBackgroundSpec?) {
    if (spec == null) {
        return
    }
    val imageLoader = spec.imageLoader
    // Only a positive blurRadius takes this path. Zero or negative loads the unblurred image and
    // uses dimColor instead of blurOverlayColor.
    if (spec.blurRadius > 0.dp) {
        // A custom imageLoader replaces resource loading in either branch. Its image still gets
        // the overlay chosen by blurRadius.
        val imageState = if (imageLoader != null) {
            imageLoader(spec)
        } else {
            rememberGaussianBlurredResourceImage(
                resourceId = spec.imageResId,
                radius = spec.blurRadius,
                sampleSize = spec.imageSampleSize,
                isFilterBitmap = true,
            )
        }
        // The animation starts at whatever the first composition targets. An image that is ready
        // immediately shows at full alpha with no fade; one that arrives later fades in over 160
        // ms.
        val animatedAlpha by animateFloatAsState(
            targetValue = if (imageState == null) 0f else 1f,
            animationSpec = tween(durationMillis = BACKGROUND_FADE_DURATION_MILLIS),
            label = "activity_blurred_background_alpha",
        )

        // fallbackColor stays visible while imageState is null and beneath the image while it
        // fades.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(spec.fallbackColor),
        ) {
            if (imageState != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(animatedAlpha),
                ) {
                    Image(
                        bitmap = imageState,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = spec.imageContentScale,
                    )
                    // The overlay sits inside the faded Box, so it fades with the image and never
                    // tints the fallback color on its own.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(spec.blurOverlayColor),
                    )
                }
            }
        }
    } else {
        val imageState = if (imageLoader != null) {
            imageLoader(spec)
        } else {
            rememberResourceImage(
                resourceId = spec.imageResId,
                sampleSize = spec.imageSampleSize,
                isFilterBitmap = true,
            )
        }
        val animatedAlpha by animateFloatAsState(
            targetValue = if (imageState == null) 0f else 1f,
            animationSpec = tween(durationMillis = BACKGROUND_FADE_DURATION_MILLIS),
            label = "activity_background_alpha",
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(spec.fallbackColor),
        ) {
            if (imageState != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(animatedAlpha),
                ) {
                    Image(
                        bitmap = imageState,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = spec.imageContentScale,
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(spec.dimColor),
                    )
                }
            }
        }
    }
}

private const val BACKGROUND_FADE_DURATION_MILLIS = 160
private const val TAG_PAGE_TRACE = "PageTrace"
