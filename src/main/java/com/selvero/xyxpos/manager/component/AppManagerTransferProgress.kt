/*
 * Shows a transfer's progress as an optional header row above a rounded linear bar. The header
 * holds the size text and, when a percent is known, a tinted percentage badge. The bar animates
 * only when percent is null and indeterminate is true. Otherwise it shows a fixed fraction. The
 * badge and bar share one color, with lighter alpha tints for the badge background and the bar
 * track.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R

@Composable
fun AppManagerTransferProgress(
    sizeText: String,
    percent: Int?,
    indeterminate: Boolean,
    color: Color = appManagerAccent
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        // The header is dropped only when the text is empty and percent is null. Non-empty text
        // with a null percent shows the text alone, with no badge.
        if (sizeText.isNotEmpty() || percent != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.sdp())
            ) {
                // weight(1f) gives the size text all leftover width, so the badge sits at the
                // row's right end.
                Text(
                    text = sizeText,
                    color = appManagerSecondaryText,
                    fontSize = 22.ssp(),
                    lineHeight = 28.ssp(),
                    modifier = Modifier.weight(1f)
                )
                percent?.let {
                    // The badge value is clamped to 0–100, so a percent of 130 displays as 100 and
                    // -5 as 0.
                    Text(
                        text = stringResource(R.string.manager_download_percent_format, it.coerceIn(0, 100)),
                        modifier = Modifier
                            .background(color.copy(alpha = 0.10f), RoundedCornerShape(10.sdp()))
                            .padding(horizontal = 12.sdp(), vertical = 5.sdp()),
                        color = color,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // RoundedCornerShape(50) rounds each corner by 50 percent, giving pill-shaped ends to both
        // bar variants.
        val progressModifier = Modifier
            .fillMaxWidth()
            .height(10.sdp())
            .clip(RoundedCornerShape(50))
        // Without a known percentage, an indeterminate transfer shows an animated bar
        if (percent == null && indeterminate) {
            LinearProgressIndicator(
                modifier = progressModifier,
                color = color,
                trackColor = color.copy(alpha = 0.12f),
                strokeCap = StrokeCap.Round
            )
        } else {
            // A null percent with indeterminate false lands here as an empty bar. A percent of 45
            // yields 0.45, and 120 yields 1.0.
            LinearProgressIndicator(
                progress = (percent ?: 0).coerceIn(0, 100) / 100f,
                modifier = progressModifier,
                color = color,
                trackColor = color.copy(alpha = 0.12f),
                strokeCap = StrokeCap.Round
            )
        }
    }
}
