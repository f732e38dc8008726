/*
 * Draws the app manager's white vertical side bar. It shows one clickable row per AppManagerTab
 * entry in declaration order, then a flexible gap, then the auto-update control and the version
 * label pinned to the bottom. AppManagerSideBar holds no state of its own: the caller supplies the
 * selected tab, counts and auto-update flag, and receives taps through onTabSelected and
 * onAutoUpdateChange. The highlight therefore moves only after the caller passes back a new
 * selectedTab. Each row takes its icon from iconVector and shows a count badge only when that
 * count is above zero.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.manager.bean.AppManagerTab

@Composable
internal fun AppManagerSideBar(
    selectedTab: AppManagerTab,
    installedCount: Int,
    installingCount: Int,
    updatesCount: Int,
    appVersion: String,
    autoUpdateEnabled: Boolean,
    onAutoUpdateChange: (Boolean) -> Unit,
    onTabSelected: (AppManagerTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(Color.White)
            .padding(horizontal = sdp(24), vertical = sdp(28)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows follow enum declaration order. The badge mapping below and iconVector are
        // exhaustive when expressions, so a new enum value will not compile until both handle it.
        AppManagerTab.entries.forEach { tab ->
            AppManagerNavItem(
                tab = tab,
                selected = selectedTab == tab,
                badgeCount = when (tab) {
                    // LIBRARY always gets 0, so its row never shows a badge.
                    AppManagerTab.LIBRARY -> 0
                    AppManagerTab.INSTALLED -> installedCount
                    AppManagerTab.INSTALLING -> installingCount
                    AppManagerTab.UPDATES -> updatesCount
                },
                onTabSelected = onTabSelected,
            )
        }
        // Weight 1f takes all leftover column height, pushing the last two items to the bottom. If
        // the rows fill the height, the spacer shrinks to zero.
        Spacer(Modifier.weight(1f))
        // The horizontal padding of 18 matches the rows' inner padding, so this control lines up
        // with the row icons.
        AppManagerAutoUpdateControl(
            checked = autoUpdateEnabled,
            onChanged = onAutoUpdateChange,
            modifier = Modifier.padding(horizontal = sdp(18)),
        )
        // Prefixes the raw string, so an appVersion of "1.4.2" shows as "v1.4.2".
        Text(
            text = "v$appVersion",
            modifier = Modifier.padding(horizontal = sdp(18)),
            color = appManagerSecondaryText,
            fontSize = ssp(18),
        )
    }
}

@Composable
private fun AppManagerNavItem(
    tab: AppManagerTab,
    selected: Boolean,
    badgeCount: Int,
    onTabSelected: (AppManagerTab) -> Unit,
) {
    // The background is applied before clickable and padding, so the highlight and the tap area
    // both cover the padded row. The minimum height comes from sdpAtLeast(82, 44f).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdpAtLeast(82, 44f))
            .background(
                color = if (selected) appManagerAccentSurface else Color.Transparent,
                shape = RoundedCornerShape(sdp(12)),
            )
            .clickable { onTabSelected(tab) }
            .padding(horizontal = sdp(18), vertical = sdp(14)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the title text beside the icon already names the tab.
        Icon(
            imageVector = tab.iconVector(),
            contentDescription = null,
            modifier = Modifier.size(sdp(34)),
            tint = if (selected) appManagerAccent else appManagerSecondaryText,
        )
        Spacer(Modifier.width(sdp(18)))
        // Weight 1f gives the title whatever width the icon and badge leave. A long title wraps to
        // at most two lines instead of pushing the badge out of the row.
        CoreAutoSizeText(
            text = stringResource(tab.compactTitleResId),
            modifier = Modifier.weight(1f),
            color = if (selected) appManagerAccent else appManagerPrimaryText,
            fontSize = ssp(24),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 2,
            role = CoreAutoSizeTextRole.ACTION,
        )
        // Zero or negative counts skip both the gap and the badge, so the title then reaches the
        // row's end.
        if (badgeCount > 0) {
            Spacer(Modifier.width(sdp(12)))
            // The 30 minimum on both sides keeps a one-digit badge at least square. Longer numbers
            // widen it through the horizontal padding.
            Box(
                modifier = Modifier
                    .heightIn(min = sdp(30))
                    .widthIn(min = sdp(30))
                    .background(appManagerDivider, RoundedCornerShape(sdp(8)))
                    .padding(horizontal = sdp(8), vertical = sdp(3)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badgeCount.toString(),
                    color = appManagerSecondaryText,
                    fontSize = ssp(18),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Maps each tab to an outlined Material icon. It is internal so that other files in the module can
 * reuse the same mapping.
 */
internal fun AppManagerTab.iconVector(): ImageVector = when (this) {
    AppManagerTab.LIBRARY -> Icons.Outlined.Apps
    AppManagerTab.INSTALLED -> Icons.Outlined.CheckCircle
    AppManagerTab.INSTALLING -> Icons.Outlined.CloudDownload
    AppManagerTab.UPDATES -> Icons.Outlined.OpenInNew
}
