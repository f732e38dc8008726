/*
 * Renders a full-width card that tells the user a device is offline. The title is chosen from the
 * notice's device type, the notice's name sits beside a status label, and an outlined button hands
 * taps to the caller through onView. The card keeps no state of its own: it only reads the notice
 * and passes clicks on, so any navigation or refresh happens in the caller.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotice
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.corebase.R

/**
 * The device type is matched as an exact, case-sensitive string, so a value such as "pos" or "kds"
 * gets the master title rather than a short label.
 */
@Composable
fun CoreOfflineDeviceNoticeCard(
    notice: CoreOfflineDeviceNotice,
    onView: () -> Unit,
) {
    // One accent colour feeds the status text, the button's content colour and its border, so
    // changing it here recolours all three together.
    val accentColor = BrandOrange
    // Sub devices are labelled as KDS; unknown types fall back to the master title.
    val title = when (notice.deviceType) {
        "POS" -> "POS"
        "SUB_DEVICE" -> "KDS"
        else -> stringResource(R.string.core_master_offline_title)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.sdp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF8F8F8),
        ),
    ) {
        // Top alignment keeps the button level with the title line when the text column grows
        // taller, for example when a long name wraps.
        Row(
            modifier = Modifier.padding(
                horizontal = 24.sdp,
                vertical = 10.sdp,
            ),
            horizontalArrangement = Arrangement.spacedBy(16.sdp),
            verticalAlignment = Alignment.Top,
        ) {
            // A weight of 1 lets this column take whatever width the button leaves, so the button
            // keeps its natural size and the text shrinks instead.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.sdp),
            ) {
                Text(
                    text = title,
                    color = Color(0xFF252525),
                    fontSize = 26.ssp,
                    lineHeight = 32.ssp,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With fill set to false, a short name takes only its own width and the status
                    // label sits right after it. A long name shrinks and wraps rather than pushing
                    // the label out of the row.
                    Text(
                        text = notice.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF252525),
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 36.ssp,
                    )
                    // The status label has no weight, so it is measured first at full size and
                    // never shrinks.
                    Text(
                        text = stringResource(R.string.core_master_offline_status),
                        color = accentColor,
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 36.ssp,
                    )
                }
            }
            OutlinedButton(
                onClick = onView,
                modifier = Modifier.heightIn(min = 44.sdpAtLeast(44f)),
                shape = RoundedCornerShape(100.sdp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = accentColor),
                border = BorderStroke(1.sdp, accentColor),
                contentPadding = PaddingValues(horizontal = 16.sdp, vertical = 4.sdp),
            ) {
                // The label sets no colour itself, so it takes the accent content colour from the
                // button's colours.
                Text(
                    text = stringResource(R.string.core_offline_device_view),
                )
            }
        }
    }
}
