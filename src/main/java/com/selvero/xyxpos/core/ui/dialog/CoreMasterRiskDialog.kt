/*
 * Renders a risk-confirmation dialog in Compose: a centered message above a row of action buttons,
 * hosted in CoreFormDialog. The cancel button and the dialog's own dismiss request both go to
 * onDismiss, while the primary button always goes to onConfirm. With singleButton set, the row
 * shrinks to one acknowledge button, so the only button on screen calls onConfirm.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

/**
 * Holds no state of its own, so what happens after either button is pressed is decided entirely by
 * the caller's callbacks.
 */
@Composable
fun CoreMasterRiskDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    singleButton: Boolean = false,
) {
    CoreFormDialog(
        onDismissRequest = onDismiss,
        maxWidth = 620f,
        enableDismissFromOutside = false,
    ) {
        Column(
            modifier = Modifier.padding(sdp(28)),
            verticalArrangement = Arrangement.spacedBy(sdp(24)),
            horizontalAlignment = Alignment.Start,
        ) {
            // fillMaxWidth gives the text the full column width, which lets TextAlign.Center
            // center it even though the column aligns its children to the start.
            Text(
                text = message,
                fontSize = ssp(22),
                lineHeight = ssp(32),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                verticalAlignment = Alignment.Top,
            ) {
                // In single-button mode only the acknowledge button is shown
                if (!singleButton) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        contentPadding = CoreButtonDefaults.contentPadding(),
                    ) {
                        CoreActionButtonText(
                            text = stringResource(R.string.core_action_cancel),
                            fontSize = ssp(24),
                        )
                    }
                }
                // Both buttons use weight 1f, so with two buttons each takes half of the row width
                // left after the 16 sdp gap; in single-button mode this button fills the whole
                // row.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    contentPadding = CoreButtonDefaults.contentPadding(),
                ) {
                    // The label is the acknowledge text when this is the only button, and the
                    // confirm text when cancel sits beside it.
                    CoreActionButtonText(
                        text = stringResource(
                            if (singleButton) R.string.core_base_got_it else R.string.core_action_confirm
                        ),
                        fontSize = ssp(24),
                    )
                }
            }
        }
    }
}

/**
 * Uses the default singleButton = false, so both buttons appear.
 */
@Composable
private fun MasterRiskPreview() {
    OrderSystemTheme {
        CoreMasterRiskDialog(
            message = "确认恢复所有账号？",
            onConfirm = {},
            onDismiss = {},
        )
    }
}
