/*
 * Draws a portrait-layout header for app management. It has a row of equal-width tab cells, then a
 * row with a search box and an auto-update toggle. It holds no state of its own: the caller passes
 * in the selected tab, the keyword, the toggle value and the counts, and each user action goes
 * back out through a callback. Nothing on screen changes until the caller recomposes with new
 * values.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.manager.bean.AppManagerTab

@Composable
fun AppManagerPortraitTabs(
    selectedTab: AppManagerTab,
    counts: Map<AppManagerTab, Int>,
    searchKeyword: String,
    onSearchChange: (String) -> Unit,
    autoUpdateEnabled: Boolean,
    onAutoUpdateChange: (Boolean) -> Unit,
    onTabSelected: (AppManagerTab) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = sdp(28), vertical = sdp(4)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
            verticalAlignment = Alignment.Top,
        ) {
            // Builds one cell for each enum entry, in declaration order, so adding an entry adds a
            // cell. Every cell gets weight(1f), so the cells share the row width equally.
            AppManagerTab.entries.forEach { tab ->
                val isSelected = selectedTab == tab

                // When a tab is not selected, its icon uses the secondary text color and its title
                // uses the primary color. Only the selected tab shows both in the accent color.
                val iconColor = if (isSelected) {
                    appManagerAccent
                } else {
                    appManagerSecondaryText
                }

                val textColor = if (isSelected) {
                    appManagerAccent
                } else {
                    appManagerPrimaryText
                }

                // The background is applied before clickable and padding, so the rounded highlight
                // and the touch area cover the padded content. heightIn sets only a minimum, so a
                // title that wraps to two lines can make the cell taller.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            color = if (isSelected) appManagerAccentSurface else Color.Transparent,
                            shape = RoundedCornerShape(sdp(12)),
                        )
                        .clickable(onClick = { onTabSelected(tab) })
                        .heightIn(min = sdpAtLeast(48, 48.0f))
                        .padding(horizontal = sdp(6), vertical = sdp(8)),
                    verticalArrangement = Arrangement.spacedBy(sdp(6)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.height(sdpAtLeast(36, 24.0f)),
                        horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the title text below it
                        // already names the tab.
                        Icon(
                            imageVector = tab.iconVector(),
                            contentDescription = null,
                            modifier = Modifier.size(sdp(30)),
                            tint = iconColor,
                        )

                        // A tab that is missing from the map counts as zero. The badge shows only
                        // for positive counts. For example, {tab: 3} shows "3", while an absent
                        // entry, 0, or a negative value shows nothing.
                        val count = counts[tab] ?: 0
                        if (count > 0) {
                            Text(
                                text = count.toString(),
                                color = appManagerSecondaryText,
                                fontSize = ssp(18),
                            )
                        }
                    }

                    // The title may wrap to at most two lines, and it is centered across the full
                    // cell width.
                    CoreAutoSizeText(
                        text = stringResource(tab.compactTitleResId),
                        modifier = Modifier.fillMaxWidth(),
                        color = textColor,
                        fontSize = ssp(22),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        role = CoreAutoSizeTextRole.ACTION,
                        minLines = 1,
                        maxLines = 2,
                    )
                }
            }
        }

        // The toggle has no weight, so the Row measures it first, up to its max width. The
        // weighted search box then fills whatever width remains.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = sdp(8)),
            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
            verticalAlignment = Alignment.CenterVertically,
        ){
            AppManagerSearchBox(
                keyword = searchKeyword,
                onKeywordChange = onSearchChange,
                modifier = Modifier.weight(1f),
            )

            AppManagerAutoUpdateControl(
                checked = autoUpdateEnabled,
                onChanged = onAutoUpdateChange,
                modifier = Modifier
                    .widthIn(max = sdp(280)),
            )
        }
    }
}
