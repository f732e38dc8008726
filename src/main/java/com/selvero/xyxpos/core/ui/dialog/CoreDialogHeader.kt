/*
 * Draws a dialog's title bar as a column: a row with the title text and an optional close button,
 * then a full-width divider line. Every size parameter is a plain number that is passed through
 * sdp() or ssp() when it is used.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
fun CoreDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    closeEnabled: Boolean = true,
    showClose: Boolean = true,
    minHeight: Float = 72f,
    topPadding: Float = 4f,
    startPadding: Float = 40f,
    endPadding: Float = 8f,
    titleSize: Int = 30,
    titleWeight: FontWeight = FontWeight.SemiBold,
    titleColor: Color = Color(0xFF19191C),
    dividerColor: Color = Color(0xFFE8E8ED)
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top padding comes before heightIn, so the minimum height is measured inside it: with
        // the defaults the row is at least 4 + 72 = 76 units tall. The start and end padding then
        // sit inside that height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topPadding.sdp())
                .heightIn(min = minHeight.sdp())
                .padding(start = startPadding.sdp(), end = endPadding.sdp()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the title all the width the close button leaves free, which keeps
            // the button at the end. Line height is 1.3 times the font size, for example 30 gives
            // 39.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = titleColor,
                fontSize = titleSize.ssp(),
                fontWeight = titleWeight,
                lineHeight = (titleSize * 1.3f).ssp()
            )
            // When hidden, the title takes the whole row and closeEnabled has no effect.
            if (showClose) {
                CoreDialogCloseButton(onClick = onDismiss, enabled = closeEnabled)
            }
        }
        // Divider below the header row
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(dividerColor)
        )
    }
}
