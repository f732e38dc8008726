/*
 * Shows an outlined plus or minus icon for changing a quantity, with a localized content
 * description for screen readers.
 */
package com.selvero.xyxpos.core.ui.icon

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.corebase.R

@Composable
fun CoreQuantityActionIcon(
    increase: Boolean,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Both the image and the description are chosen from the same increase flag. True gives Add
    // with the increase text, and false gives Remove with the decrease text, so the two always
    // match.
    Icon(
        imageVector = if (increase) Icons.Outlined.Add else Icons.Outlined.Remove,
        contentDescription = stringResource(
            if (increase) {
                R.string.core_base_increase_quantity
            } else {
                R.string.core_base_decrease_quantity
            },
        ),
        modifier = modifier,
        tint = tint,
    )
}
