/*
 * Draws a single row of category tabs that scrolls sideways. A tab counts as selected when its
 * title equals selectedCategory. That same test sets the tab's colour, its weight and whether its
 * underline shows. A tap hands the tapped title back through onCategorySelected, and the caller is
 * expected to pass it back in as the new selectedCategory. The row stores no selection of its own.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.bean.AppManagerCategoryUiState

/**
 * Tabs keep the order of categories. An empty list draws an empty row. If no title matches
 * selectedCategory, no tab looks selected.
 */
@Composable
fun AppManagerCategoryTabs(
    categories: List<AppManagerCategoryUiState>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The horizontal scroll lets the tabs run wider than the screen. Arrangement.Start packs them
    // at the left edge when they fit.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clickable comes before the horizontal padding, so the padded sides of each tab also
        // take taps.
        categories.forEachIndexed { index, category ->
            Column(
                modifier = Modifier
                    .heightIn(min = sdpAtLeast(44, 44f))
                    .clickable { onCategorySelected(category.title) }
                    .padding(horizontal = sdp(10)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Selection is matched by title, not index. If two categories share a title, both
                // are styled as selected at once.
                Text(
                    text = category.title,
                    color = if (category.title == selectedCategory) {
                        Color.Black
                    } else {
                        AppManagerSecondaryText
                    },
                    fontSize = ssp(32),
                    fontWeight = if (category.title == selectedCategory) {
                        FontWeight.Black
                    } else {
                        FontWeight.Medium
                    }
                )
                // The underline Box keeps its height even at zero width, so every tab is the same
                // height and the text does not move when the selection changes.
                Spacer(modifier = Modifier.height(sdp(12)))
                // Underline indicator, only given a width for the selected tab
                Box(
                    modifier = Modifier
                        .width(if (category.title == selectedCategory) sdp(40) else sdp(0))
                        .height(sdp(6))
                        .background(AppManagerAccent)
                )
            }
            // Gaps go only between tabs. Three tabs get two gaps of sdp(66) and nothing after the
            // last one.
            if (index != categories.lastIndex) {
                Spacer(modifier = Modifier.width(sdp(66)))
            }
        }
    }
}
