/*
 * Draws a labelled auto-update switch row that keeps no state of its own. It shows the checked
 * value it is given and reports each toggle through onChanged. Sizes come from scaled design
 * units, and the row is kept to a minimum height.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R

@Composable
fun AppManagerAutoUpdateControl(
    checked: Boolean,
    onChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // One string is both the visible label and the switch's accessibility description, so a screen
    // reader announces the switch by that label.
    val contentDescription = stringResource(R.string.manager_auto_update)
    Row(
        modifier = modifier.heightIn(min = sdpAtLeast(68, 48f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        Text(
            text = contentDescription,
            modifier = Modifier.weight(1f, fill = false),
            color = AppManagerPrimaryText,
            fontSize = ssp(22)
        )
        // The switch only follows checked. If the caller does not update that value in onChanged,
        // the switch will not move.
        Switch(
            checked = checked,
            onCheckedChange = onChanged,
            modifier = Modifier.semantics { this.contentDescription = contentDescription },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AppManagerAccent
            )
        )
    }
}
