/*
 * Shows a Material3 AlertDialog inside CoreDialogContentScope with a white container, rounded
 * corners, fixed title and text colors and no tonal elevation. Before the confirm and dismiss
 * buttons are passed on, each is wrapped in a Box that enforces one shared minimum size, so both
 * buttons match.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * AlertDialog 封装：
 * 1) 整个对话框内容放在 CoreDialogContentScope 中显示；
 * 2) 确定/取消按钮使用同一套最小尺寸。
 */
@Composable
fun CoreAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // 按钮最小尺寸在对话框内容作用域内计算
    fun sizedButton(content: @Composable () -> Unit): @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .widthIn(min = sdp(150))
                .heightIn(min = sdp(60)),
            propagateMinConstraints = true,
        ) {
            // Because propagateMinConstraints is true, the Box passes its minimum width and height
            // to this content, so the button itself grows to at least that size.
            content()
        }
    }

    CoreDialogContentScope(480f) {
        // A null dismissButton stays null and is not wrapped, so the dialog shows no dismiss slot.
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = sizedButton(confirmButton),
            modifier = modifier,
            dismissButton = dismissButton?.let { sizedButton(it) },
            title = title,
            text = text,
            shape = RoundedCornerShape(sdp(20)),
            containerColor = Color.White,
            titleContentColor = Color(0xFF19191C),
            textContentColor = Color(0xFF667085),
            tonalElevation = sdp(0),
        )
    }
}
