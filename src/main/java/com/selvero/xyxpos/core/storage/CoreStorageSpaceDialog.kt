/*
 * Shows the low-storage warning held in a CoreStorageSpaceWarning as a modal alert whose only exit
 * is the OK button, which calls onDismiss. The caller owns the warning and decides what onDismiss
 * does, and the dialog keeps no state of its own. The remaining-space line is built from
 * availableBytes, which formatBytes turns into a megabyte string. That line is left out when the
 * value is negative.
 */
package com.selvero.xyxpos.core.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreAlertDialog
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

import java.util.Locale

@Composable
fun CoreStorageSpaceDialog(warning: CoreStorageSpaceWarning, onDismiss: () -> Unit) {
    CoreAlertDialog(
        // The dialog can only be closed through the confirm button.
        onDismissRequest = {},
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                contentPadding = CoreButtonDefaults.textContentPadding()
            ) {
                Text(text = stringResource(android.R.string.ok), fontSize = 20.ssp())
            }
        },
        title = {
            Text(
                text = stringResource(R.string.core_base_free_up_device_storage_to_continue),
                fontSize = 22.ssp()
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.core_base_free_up_device_storage_to_continue),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 20.ssp(),
                    lineHeight = 30.ssp(),
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(6.sdp()))
                Text(
                    text = stringResource(R.string.core_base_orders_settings_and_logs_may_not_save),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 20.ssp(),
                    lineHeight = 30.ssp(),
                    textAlign = TextAlign.Center
                )
                // A negative value marks free space as unknown, for example the -1 that
                // CoreStorageSpaceMonitor uses when it cannot read the data directory or had no
                // Context. Hiding the line avoids showing a meaningless figure.
                if (warning.availableBytes >= 0L) {
                    Spacer(modifier = Modifier.height(10.sdp()))
                    Text(
                        text = stringResource(
                            R.string.core_dynamic_remaining_format,
                            formatBytes(warning.availableBytes)
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = 20.ssp(),
                        lineHeight = 30.ssp(),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    )
}

/**
 * Divides by 1024 twice, so the result is in units of 1,048,576 bytes: 20 * 1024 * 1024 bytes
 * becomes 20.0. Negative input is clamped to 0.0 rather than printed as a negative size.
 */
private fun formatBytes(bytes: Long): String {
    val megaBytes = (bytes.toDouble() / 1024.0 / 1024.0).coerceAtLeast(0.0)
    // Locale.US keeps the decimal separator a dot whatever the device language, and %.1f rounds to
    // one decimal, so 1,572,864 bytes prints as "1.5 MB".
    return String.format(Locale.US, "%.1f MB", megaBytes)
}

/**
 * Feeds 20 MB against the 50 MB default threshold, which is the case where the monitor would raise
 * this warning, so the remaining line renders as "20.0 MB".
 */
@Preview(showBackground = true)
@Composable
private fun CoreStorageSpaceDialogPreview() {
    OrderSystemTheme {
        CoreStorageSpaceDialog(
            warning = CoreStorageSpaceWarning(
                id = 1L,
                availableBytes = 20L * 1024L * 1024L,
                thresholdBytes = CoreStorageSpaceMonitor.WARNING_THRESHOLD_BYTES,
                reason = "preview"
            ),
            onDismiss = {}
        )
    }
}
