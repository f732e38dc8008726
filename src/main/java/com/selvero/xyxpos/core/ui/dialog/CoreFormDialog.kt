/*
 * Wraps form content in a dialog with a white background and corner radius 16. AutoSizeDialog
 * hosts the window and BaseDialog draws the card, and both get the same dismiss callback. One flag
 * turns off both back-press and outside-tap dismissal.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.DialogProperties

import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow

/**
 * 表单弹窗壳。
 *
 * 竖屏时最大宽度不超过 700，白色背景、16 圆角。
 */
@Composable
fun CoreFormDialog(
    onDismissRequest: () -> Unit,
    maxWidth: Float,
    enableDismissFromOutside: Boolean = true,
    content: @Composable () -> Unit
) {
    val isPortrait = isPortraitWindow()
    AutoSizeDialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = enableDismissFromOutside
        )
    ) {
        // In portrait the requested width is capped at 700, so 900 becomes 700 while 500 stays
        // 500. In landscape maxWidth passes through unchanged.
        BaseDialog(
            onDismissRequest = onDismissRequest,
            config = BaseDialogConfig(
                dismissOnClickOutside = enableDismissFromOutside,
                dismissOnBack = enableDismissFromOutside,
                maxWidth = if (isPortrait) maxWidth.coerceAtMost(700f) else maxWidth,
                cornerRadius = 16f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            ),
            content = content
        )
    }
}
