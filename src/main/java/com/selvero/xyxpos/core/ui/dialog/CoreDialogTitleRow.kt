/*
 * Lays out a dialog header as one full-width row. The caller's title slot fills whatever width is
 * left, and an optional close button sits at the end, calling the same dismiss callback.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * 标准弹窗标题行。
 *
 * title 区域占据剩余宽度，showClose 为 true 时右侧显示关闭按钮。
 */
@Composable
fun CoreDialogTitleRow(
    onDismiss: () -> Unit,
    closeEnabled: Boolean = true,
    showClose: Boolean = true,
    modifier: Modifier = Modifier,
    title: @Composable () -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.sdp())
    ) {
        // Weight 1f makes the title box take all the space the button and the 12 spacing leave, so
        // the close button stays against the right edge even with a short title.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            title()
        }
        if (showClose) {
            CoreDialogCloseButton(
                onClick = onDismiss,
                enabled = closeEnabled
            )
        }
    }
}
