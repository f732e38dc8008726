/*
 * Two empty-state composables wrap CoreEmptyView with fixed sizes. One is a full-size variant for
 * whole screens. The other is a smaller inline card with a translucent white rounded fill and an
 * AppManagerDivider-coloured border.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView

@Composable
fun AppManagerEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier passes through unchanged, so the caller controls layout and size; only
    // the icon and text sizes are fixed here.
    CoreEmptyView(
        modifier = modifier,
        title = title,
        message = message,
        iconSize = 312.sdp(),
        titleFontSize = 36.ssp(),
        messageFontSize = 26.ssp()
    )
}

@Composable
fun AppManagerInlineEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(18.sdp())
    // The caller's modifier comes first, so its padding sits outside the card. Clip comes before
    // background so the fill gets rounded corners, and the border reuses the same shape so its
    // outline follows them.
    CoreEmptyView(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 300.sdp())
            .clip(shape)
            .background(Color.White.copy(alpha = 0.72f))
            .border(1.sdp(), AppManagerDivider, shape),
        title = title,
        message = message,
        iconSize = 180.sdp(),
        titleFontSize = 28.ssp(),
        messageFontSize = 24.ssp(),
        contentPadding = PaddingValues(horizontal = 24.sdp(), vertical = 20.sdp())
    )
}
