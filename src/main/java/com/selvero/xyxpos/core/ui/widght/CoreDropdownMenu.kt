/*
 * Wraps the Material 3 dropdown menu and menu item in one shared look, with rounded corners, a
 * white container, a thin border and a shadow, all taken from CoreDropdownMenuDefaults. The menu
 * passes expanded, onDismissRequest, offset, scroll state and content straight through. The caller
 * therefore owns the open state and must set expanded to false when onDismissRequest fires. Each
 * item picks its background and text color from selected and enabled together.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
fun CoreDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tonal elevation is zero, so the 6 shadow elevation alone gives the menu its depth against
    // the content below.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        scrollState = scrollState,
        shape = RoundedCornerShape(10.sdp()),
        containerColor = CoreDropdownMenuDefaults.ContainerColor,
        tonalElevation = 0.sdp(),
        shadowElevation = 6.sdp(),
        border = BorderStroke(1.sdp(), CoreDropdownMenuDefaults.BorderColor),
        content = content,
    )
}

@Composable
fun CoreDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // The caller's modifier comes first, then padding, clip and background, so the 8 horizontal
    // inset lies outside the rounded highlight and the highlight is clipped to 6 corners.
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        modifier = modifier
            .padding(horizontal = 8.sdp(), vertical = 2.sdp())
            .clip(RoundedCornerShape(6.sdp()))
            .background(
                if (selected && enabled) {
                    // The highlight needs both flags: selected=true with enabled=false gives a
                    // transparent background and the disabled text color.
                    CoreDropdownMenuDefaults.SelectedBackground
                } else {
                    Color.Transparent
                },
            ),
        enabled = enabled,
        colors = MenuDefaults.itemColors(
            textColor = CoreDropdownMenuDefaults.textColor(
                selected = selected,
                enabled = enabled,
            ),
            disabledTextColor = CoreDropdownMenuDefaults.DisabledTextColor,
        ),
        contentPadding = PaddingValues(horizontal = 16.sdp(), vertical = 8.sdp()),
    )
}
