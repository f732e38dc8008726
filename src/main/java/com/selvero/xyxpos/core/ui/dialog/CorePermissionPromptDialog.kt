/*
 * Shows a modal prompt with a centred title, an explanatory message and two equal-width actions:
 * dismiss on the left, confirm on the right. The caller supplies all text and both callbacks, and
 * the function keeps no state of its own. Whether the dialog closes therefore depends on what the
 * caller does in onDismiss or onConfirm. onDismiss is wired in three places: BaseDialog's dismiss
 * request, the title row and the outlined button.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeDefaults
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun CorePermissionPromptDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The background comes from the theme's surface colour, so the dialog follows the active
    // colour scheme. The title and message colours (onSurface and onSurfaceVariant) are chosen to
    // contrast with it.
    BaseDialog(
        onDismissRequest = onDismiss,
        config = BaseDialogConfig(
            maxWidth = 620f,
            cornerRadius = 24f,
            background = DialogBackground.ColorBackground(color = MaterialTheme.colorScheme.surface)
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(36.sdp()),
            verticalArrangement = Arrangement.spacedBy(24.sdp()),
            horizontalAlignment = Alignment.Start
        ) {
            // CoreDialogTitleRow receives the same onDismiss as the outer dialog, so any dismissal
            // it offers runs the identical caller callback.
            CoreDialogTitleRow(onDismiss = onDismiss) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 30.ssp(),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 20.ssp(),
                textAlign = TextAlign.Center,
                lineHeight = 30.ssp()
            )
            // IntrinsicSize.Min sizes the row to its tallest child, and the buttons' fillMaxHeight
            // then stretches both to that height. If one label wraps onto an extra line, both
            // buttons grow together, while heightIn still keeps each at least 60 sdp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on both buttons splits the width left after the 14 sdp gap evenly
                // between them.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 60.sdp()),
                    contentPadding = CoreButtonDefaults.contentPadding()
                ) {
                    CoreActionButtonText(text = dismissText, fontSize = 24.ssp())
                }
                // The confirm button only invokes onConfirm and does not dismiss anything itself,
                // so the caller must hide the dialog after acting.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 60.sdp()),
                    contentPadding = CoreButtonDefaults.contentPadding()
                ) {
                    CoreActionButtonText(text = confirmText, fontSize = 24.ssp())
                }
            }
        }
    }
}

/**
 * The preview wraps the dialog in OrderSystemTheme with the design width and passes no-op
 * callbacks.
 */
@Preview
@Composable
private fun CorePermissionPromptDialogPreview() {
    OrderSystemTheme(ComposeAutoSizeDefaults.DesignWidthDp) {
        CorePermissionPromptDialog(
            title = "需要系统授权后才能继续操作",
            message = "请先允许应用安装，然后返回应用继续升级。",
            confirmText = "去开启",
            dismissText = "取消",
            onConfirm = {},
            onDismiss = {}
        )
    }
}
