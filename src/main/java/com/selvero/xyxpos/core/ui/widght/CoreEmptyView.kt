/*
 * Draws a centered empty-state placeholder made of an image, a title and an optional subtitle.
 * Each argument left null falls back to a resource string, an sdp or ssp scaled size, or default
 * padding. BoxWithConstraints then reads the measured height, caps the image size and decides
 * whether the column scrolls. Both texts go through CoreAutoSizeText with a minimum font size and
 * a line limit.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

/**
 * A null parameter means "use the built-in default". The fallbacks are resolved once at the top,
 * so the layout code below only sees non-null values.
 */
@Composable
fun CoreEmptyView(
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    painter: Painter? = null,
    @DrawableRes imageRes: Int = R.drawable.ic_core_empty_view,
    contentDescription: String? = null,
    iconSize: Dp? = null,
    titleColor: Color = Color(0xFF222831),
    subtitleColor: Color = Color(0xFF8A93A3),
    contentPadding: PaddingValues? = null,
    titleFontSize: TextUnit? = null,
    messageFontSize: TextUnit? = null
) {
    // Only null triggers the fallback. An empty string passed by the caller is kept and shown as
    // an empty title.
    val resolvedTitle = title ?: stringResource(R.string.core_base_no_data)
    // A caller can hide the subtitle by passing a blank message, because the blank check happens
    // later, not here.
    val resolvedSubtitle = message
        ?: stringResource(R.string.core_base_there_is_currently_no_content_to_display)
    // This is only the requested size. When the height is bounded, the block below may shrink it.
    val resolvedImageSize = iconSize ?: 160.sdp
    val resolvedTitleSize = titleFontSize ?: 24.ssp
    val resolvedSubtitleSize = messageFontSize ?: 20.ssp
    val resolvedPadding = contentPadding ?: PaddingValues(
        horizontal = 24.sdp,
        vertical = 16.sdp
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(resolvedPadding)
    ) {
        // Limit the image to 40% of the available height, but never below 24dp
        val adaptiveImageSize = if (constraints.hasBoundedHeight) {
            // For example, with a maxHeight of 300dp the cap is 120dp, so a larger resolved size
            // drops to 120dp. With a maxHeight of 40dp, 16dp is raised to the 24dp floor.
            minOf(resolvedImageSize, (maxHeight * 0.4f).coerceAtLeast(24.dp))
        } else {
            resolvedImageSize
        }
        // verticalScroll is added only when the height is bounded, since a vertical scroll
        // measured with infinite max height fails in Compose. When the height is bounded, content
        // taller than the space can still be scrolled into view.
        val layoutModifier = if (constraints.hasBoundedHeight) {
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        } else {
            Modifier.fillMaxSize()
        }

        Column(
            modifier = layoutModifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A supplied painter takes precedence, and imageRes is then ignored.
            val resolvedPainter = painter ?: painterResource(id = imageRes)
            Image(
                painter = resolvedPainter,
                contentDescription = contentDescription,
                modifier = Modifier.size(adaptiveImageSize)
            )

            CoreAutoSizeText(
                text = resolvedTitle,
                modifier = Modifier.fillMaxWidth(),
                color = titleColor,
                fontSize = resolvedTitleSize,
                minFontSize = 16.ssp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = if (titleFontSize != null) {
                    TextStyle(lineHeight = titleFontSize * 1.3f)
                } else {
                    TextStyle.Default
                },
                role = CoreAutoSizeTextRole.SECONDARY_TITLE
            )

            // A subtitle that is empty or only whitespace renders nothing, including its 10.sdp
            // top gap.
            if (resolvedSubtitle.isNotBlank()) {
                CoreAutoSizeText(
                    text = resolvedSubtitle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.sdp),
                    color = subtitleColor,
                    fontSize = resolvedSubtitleSize,
                    minFontSize = 16.sspAtLeast(8f),
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    style = if (messageFontSize != null) {
                        TextStyle(lineHeight = messageFontSize * 1.4f)
                    } else {
                        TextStyle.Default
                    },
                    role = CoreAutoSizeTextRole.SUPPORTING
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun CoreEmptyViewPreview() {
    OrderSystemTheme {

    }
}
