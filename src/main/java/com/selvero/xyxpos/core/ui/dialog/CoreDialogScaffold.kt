/*
 * Lays out a full-width dialog body as a vertical column with three parts: a header showing the
 * title and an optional close control, the caller's content in a padded, evenly spaced column that
 * can scroll, and an optional footer below it. When fillHeight is set, the middle column takes the
 * height left over, which keeps the footer at the bottom. Every padding and spacing argument is a
 * Float that goes through sdp() before use, so callers pass design units rather than Dp.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
fun CoreDialogScaffold(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    showClose: Boolean = true,
    scrollable: Boolean = true,
    fillHeight: Boolean = true,
    horizontalPadding: Float = 40f,
    topPadding: Float = 24f,
    bottomPadding: Float = 0f,
    spacing: Float = 24f,
    actionsTopPadding: Float = 16f,
    actionsBottomPadding: Float = 24f,
    headerHeight: Int = 30,
    titleWeight: FontWeight = FontWeight.SemiBold,
    containerColor: Color = Color.White,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // When fillHeight is false, the outer column only wraps its children instead of taking the
    // whole available height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .let { base -> if (fillHeight) base.fillMaxHeight() else base }
            .background(containerColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // headerHeight is handed to the header as its titleSize. horizontalPadding becomes the
        // header's start padding, so the title lines up with the content below it.
        CoreDialogHeader(
            title = title,
            onDismiss = onDismiss,
            showClose = showClose,
            startPadding = horizontalPadding,
            titleSize = headerHeight,
            titleWeight = titleWeight
        )
        // The scroll modifier is chained before the padding, so the padding scrolls together with
        // the content instead of staying fixed.
        val scrollModifier = if (scrollable) {
            Modifier.verticalScroll(rememberScrollState())
        } else {
            Modifier
        }
        // With fillHeight true, this column takes all the height left after the header and footer,
        // which pins the footer to the bottom. With false, that share only caps its height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fillHeight)
                .then(scrollModifier)
                .padding(
                    start = horizontalPadding.sdp(),
                    top = topPadding.sdp(),
                    end = horizontalPadding.sdp(),
                    bottom = bottomPadding.sdp()
                ),
            verticalArrangement = Arrangement.spacedBy(spacing.sdp()),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
        // Without a footer, no box is added, and actionsTopPadding and actionsBottomPadding have
        // no effect.
        if (footer != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = horizontalPadding.sdp(),
                        top = actionsTopPadding.sdp(),
                        end = horizontalPadding.sdp(),
                        bottom = actionsBottomPadding.sdp()
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                footer()
            }
        }
    }
}
