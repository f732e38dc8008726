/*
 * Renders a centered, vertically scrollable status column for a connection in progress: a white
 * title, an optional orange progress bar, two dimmed hint lines and an optional caller-supplied
 * slot. Every size is chosen from a pair of values by the current orientation, with portrait
 * taking the smaller one, and is scaled through sdp or ssp. The bar is indeterminate when progress
 * is null and a clamped fill otherwise. When showProgress is false, the bar is dropped but the
 * spacers around it stay.
 */
package com.selvero.xyxpos.core.ui.device

import android.content.res.Configuration

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.BrandOrange

@Composable
fun CoreConnectionProgressPanel(
    title: String,
    networkHint: String,
    sourceHint: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    showProgress: Boolean = true,
    content: @Composable (() -> Unit)? = null,
) {
    // Read from LocalConfiguration, so the panel recomposes with the other sizes when the
    // orientation changes; any non-portrait value, undefined included, takes the landscape sizes.
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = ssp(if (portrait) 28 else 64),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = ssp(if (portrait) 38 else 80),
        )
        Spacer(Modifier.height(sdp(if (portrait) 32 else 88)))
        // Both bar variants use this modifier, so they share the same width, height and rounded
        // ends; the clip applies to the track and the fill alike.
        val progressModifier =
            Modifier
                .fillMaxWidth(if (portrait) 0.9f else 0.63f)
                .height(sdp(if (portrait) 8 else 20))
                .clip(RoundedCornerShape(sdp(100)))
        if (showProgress) {
            // 没有具体进度时显示不确定进度条，否则按 0..1 填充进度。
            if (progress == null) {
                LinearProgressIndicator(
                    modifier = progressModifier,
                    color = BrandOrange,
                    trackColor = Color(0xFF4B0000),
                )
            } else {
                // In the determinate bar, the dark outer box is the track, and the orange fill is
                // aligned to its start edge.
                Box(
                    modifier = progressModifier.background(Color(0xFF4B0000)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The width is a fraction of the track, and coerceIn clamps out-of-range
                    // input: 1.4f fills the whole track and -0.2f leaves it empty.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth(progress.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(BrandOrange, RoundedCornerShape(sdp(100))),
                    )
                }
            }
        }
        Spacer(Modifier.height(sdp(if (portrait) 32 else 90)))
        Text(
            text = networkHint,
            color = Color(0xCCFFFFFF),
            fontSize = ssp(if (portrait) 17 else 30),
            textAlign = TextAlign.Center,
            lineHeight = ssp(if (portrait) 26 else 44),
        )
        Spacer(Modifier.height(sdp(24)))
        Text(
            text = sourceHint,
            color = Color(0xCCFFFFFF),
            fontSize = ssp(if (portrait) 17 else 30),
            textAlign = TextAlign.Center,
            lineHeight = ssp(if (portrait) 26 else 44),
        )
        // The extra spacer appears only when content is given, so a panel without a slot ends
        // right after the source hint.
        if (content != null) {
            Spacer(Modifier.height(sdp(if (portrait) 32 else 84)))
            content()
        }
    }
}
