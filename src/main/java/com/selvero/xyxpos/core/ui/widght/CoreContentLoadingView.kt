/*
 * Fills the space it is given with a background color and centers a circular progress indicator,
 * tinted with the given color and sized from 42 through sdp.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.BrandOrange

@Composable
fun CoreContentLoadingView(
    modifier: Modifier = Modifier,
    color: Color = BrandOrange,
    backgroundColor: Color = Color.Transparent,
) {
    // fillMaxSize comes after the caller's modifier, so the box takes all space left by that
    // modifier and the parent; the transparent default background keeps content behind it visible.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(42.sdp()),
            color = color,
        )
    }
}
