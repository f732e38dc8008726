/*
 * Draws one permission row as a white rounded card. The row has a round status badge, a title and
 * description, and a status label. The item's granted flag picks the check or cross icon, the
 * success or danger color, and the "turned on" or "not turned on" text. A resource id in the item
 * wins over its plain title or description string. The screen width decides whether the status
 * label sits under the description or at the end of the row.
 */
package com.selvero.xyxpos.manager.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.component.appManagerDanger
import com.selvero.xyxpos.manager.component.appManagerPrimaryText
import com.selvero.xyxpos.manager.component.appManagerSecondaryText
import com.selvero.xyxpos.manager.component.appManagerSuccess

@Composable
fun AppManagerPermissionCard(
    item: AppManagerPermissionUiState,
    modifier: Modifier = Modifier
) {
    // Widths under 600dp count as narrow. A 480dp-wide screen puts the status label under the
    // description and top-aligns the row, while an 800dp screen keeps the label at the row's end
    // and centers the row vertically.
    val isNarrow = LocalConfiguration.current.screenWidthDp < 600
    // This one color tints the badge background, the icon and the status label, so all three
    // always agree with the granted flag.
    val statusColor = if (item.granted) appManagerSuccess else appManagerDanger

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(18.sdp()))
            .padding(horizontal = 34.sdp(), vertical = 30.sdp()),
        verticalAlignment = if (isNarrow) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(28.sdp())
    ) {
        Box(
            modifier = Modifier
                .size(56.sdp())
                .background(statusColor.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (item.granted) Icons.Outlined.Check else Icons.Outlined.Close,
                contentDescription = null,
                tint = statusColor,
                modifier = Modifier.size(34.sdp())
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.titleResId?.let { stringResource(it) } ?: item.title,
                color = appManagerPrimaryText,
                fontSize = 27.ssp(),
                fontWeight = FontWeight.Black
            )
            Spacer(modifier = Modifier.height(12.sdp()))
            Text(
                text = item.descriptionResId?.let { stringResource(it) } ?: item.description,
                color = appManagerSecondaryText,
                fontSize = 21.ssp(),
                fontWeight = FontWeight.Medium
            )

            // On narrow screens the label is placed inside the column, so it wraps with the text
            // rather than taking width from it.
            if (isNarrow) {
                Spacer(modifier = Modifier.height(16.sdp()))
                Text(
                    text = stringResource(
                        if (item.granted) R.string.manager_already_turned_on
                        else R.string.manager_not_turned_on
                    ),
                    color = statusColor,
                    fontSize = 22.ssp(),
                    fontWeight = FontWeight.Bold
                )
            }
        }

        if (!isNarrow) {
            // The spacer is a row child too, so spacedBy adds 28 on each side of it. The gap
            // before the label becomes 28 + 18 + 28 = 74 sdp.
            Spacer(modifier = Modifier.width(18.sdp()))
            Text(
                text = stringResource(
                    if (item.granted) R.string.manager_already_turned_on
                    else R.string.manager_not_turned_on
                ),
                color = statusColor,
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The preview sets both resource ids to null, so the card shows the literal title and description
 * strings.
 */
@AppThemePreview
@Composable
private fun AppManagerPermissionCardPreview() {
    OrderSystemTheme(1808f) {
        AppManagerPermissionCard(
            item = AppManagerPermissionUiState(
                key = "pro",
                title = "专业版功能",
                description = "专业版功能描述",
                granted = true,
                type = AppManagerPermissionType.INSTALL_PACKAGES,
                titleResId = null,
                descriptionResId = null
            )
        )
    }
}
