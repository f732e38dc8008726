/*
 * Draws a circular close button for dialogs. An outer box sets the touch target and holds the
 * click handling and the accessibility label, and an inner circular surface draws the visible disc
 * with a centered close icon. One interaction source feeds both the clickable and the press state,
 * which dims the disc. When disabled, fixed grey colors replace the caller's colors.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

@Composable
fun CoreDialogCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = Color(0xFFF3F4F6),
    contentColor: Color = Color(0xFF667085),
    touchSize: Float = CORE_DIALOG_CLOSE_TOUCH_SIZE_DP,
    visualSize: Float = CORE_DIALOG_CLOSE_VISUAL_SIZE_DP,
    iconSize: Float = CORE_DIALOG_CLOSE_ICON_SIZE_DP
) {
    // The source is remembered so the same instance serves both clickable and
    // collectIsPressedAsState; a fresh one on each recomposition would lose the press state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val closeDescription = stringResource(R.string.core_base_close)

    Box(
        modifier = modifier
            .size(touchSize.sdpAtLeast(CORE_DIALOG_CLOSE_TOUCH_SIZE_DP))
            .semantics { contentDescription = closeDescription }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .size(visualSize.sdp())
                .alpha(if (isPressed) 0.72f else 1f),
            shape = CircleShape,
            color = if (enabled) containerColor else Color(0xFFF7F7F8)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize.sdp()),
                    tint = if (enabled) contentColor else Color(0xFFB8BDC7)
                )
            }
        }
    }
}

/**
 * By default the visible disc is as large as the touch target, 48 each, and the icon is half that,
 * 24.
 */
private const val CORE_DIALOG_CLOSE_VISUAL_SIZE_DP = 48f
private const val CORE_DIALOG_CLOSE_TOUCH_SIZE_DP = 48f
private const val CORE_DIALOG_CLOSE_ICON_SIZE_DP = 24f

@Preview(showBackground = true)
@Composable
private fun CoreDialogCloseButtonPreview() {
    OrderSystemTheme {
        CoreDialogCloseButton(onClick = {})
    }
}
