/*
 * Draws a rounded AppManagerAccent pill holding an exit icon and a localized label, and calls
 * onClick when any part of it is tapped. The caller supplies the action and the placement through
 * modifier.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R

@Composable
fun AppManagerExitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. Background paints the rounded shape first, and clickable comes
    // before padding, so the padded area is part of the tap target. heightIn only sets a floor, so
    // the row can grow taller with larger text.
    Row(
        modifier = modifier
            .heightIn(min = 68.sdpAtLeast(minDp = 48f))
            .background(AppManagerAccent, RoundedCornerShape(12.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp(), vertical = 10.sdp()),
        horizontalArrangement = Arrangement.spacedBy(10.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the Text beside it already labels the button for
        // accessibility services, so the label is not announced twice.
        Icon(
            imageVector = Icons.Outlined.ExitToApp,
            contentDescription = null,
            modifier = Modifier.size(30.sdpAtLeast(minDp = 22f)),
            tint = Color.White
        )
        Text(
            text = stringResource(R.string.manager_exit),
            color = Color.White,
            fontSize = 22.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}
