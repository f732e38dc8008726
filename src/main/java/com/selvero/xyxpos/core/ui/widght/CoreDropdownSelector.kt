/*
 * A generic Compose dropdown that shows a rounded toggle with the label of the item whose key
 * equals selectedKey, plus a DropdownMenu that lists every item. The caller owns the open state:
 * it passes expanded in and must change it in response to onToggleExpanded, onDismissRequest and
 * onItemClick. Sizes that are left null fall back to computed defaults. The toggle width comes
 * from label text measured with an Android Paint, so the current label fits. Menu items can be
 * disabled individually and can carry a subtitle line.
 */
package com.selvero.xyxpos.core.ui.widght

import android.graphics.Paint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * Keys are compared with ==, and the first matching item wins when keys repeat. Choosing an item
 * only calls onItemClick and never calls onDismissRequest, so closing the menu is left to the
 * caller. Disabled items receive no clicks.
 */
@Composable
fun <T> CoreDropdownSelector(
    items: List<T>,
    selectedKey: Any?,
    expanded: Boolean,
    fallbackLabel: String,
    itemKey: (T) -> Any?,
    itemLabel: (T) -> String,
    onToggleExpanded: () -> Unit,
    onDismissRequest: () -> Unit,
    onItemClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    minWidth: Dp? = null,
    height: Dp? = null,
    horizontalPadding: Dp? = null,
    textSize: TextUnit? = null,
    itemFontSize: TextUnit? = null,
    itemEnabled: (T) -> Boolean = { true },
    itemSubtitle: (T) -> String? = { null },
    minMenuWidth: Dp? = null,
    textStyle: TextStyle? = null,
) {
    val fixedMinWidth = minWidth ?: sdp(150)
    val portrait = isPortraitWindow()
    // An explicit height always wins; otherwise portrait and landscape windows use different size
    // helpers. Text size is resolved the same way two lines below.
    val resolvedHeight = height ?: if (portrait) currentComposeAutoSize().dpAtLeast(60f, 44f) else sdp(60)
    val fixedHorizontalPadding = horizontalPadding ?: sdp(20)
    val resolvedTextSize = textSize ?: if (portrait) currentComposeAutoSize().spAtLeast(24f, 12f) else ssp(24)
    val resolvedItemFontSize = itemFontSize ?: ssp(22)
    // This is recomputed whenever items, selectedKey or the itemKey lambda instance changes. A
    // lambda recreated on every recomposition therefore repeats the linear search each time.
    val selectedItem = remember(items, selectedKey, itemKey) {
        items.firstOrNull { itemKey(it) == selectedKey }
    }
    val selectedLabel = selectedItem?.let(itemLabel).orEmpty()
    // Both "no matching item" and "matching item with a blank label" end up showing fallbackLabel.
    val displayLabel = selectedLabel.ifBlank { fallbackLabel }
    val density = LocalDensity.current
    val iconSpace = sdp(34)
    // Without a menu width, the toggle is made wide enough for the longest item label.
    val contentTextWidth = remember(itemLabel, items, fallbackLabel, displayLabel, density, resolvedTextSize, minMenuWidth) {
        // Appending displayLabel keeps the list non-empty, so maxOf below cannot throw when items
        // is empty. With minMenuWidth set, only the current label is measured: the toggle then
        // fits just that label, and the menu width comes from minMenuWidth.
        val measureLabels = if (minMenuWidth == null) {
            items.map { item -> itemLabel(item).ifBlank { fallbackLabel } } + displayLabel
        } else {
            listOf(displayLabel)
        }
        // The Paint uses only the resolved text size in pixels. The measurement is converted back
        // to Dp below, so it stays consistent with the current density.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = with(density) { resolvedTextSize.toPx() }
        }
        val maxWidthPx = measureLabels.maxOf { measureText(textPaint, it) }
        with(density) { maxWidthPx.toDp() }
    }
    // Example: with minWidth 150.dp, measured text 100.dp, padding 20.dp and icon space 34.dp, the
    // content needs 100 + 40 + 34 = 174.dp, which exceeds 150.dp, so the toggle is 174.dp wide.
    val toggleWidth = maxOf(
        fixedMinWidth,
        contentTextWidth + fixedHorizontalPadding * 2 + iconSpace,
    )
    // The menu is never narrower than the toggle. Example: with minMenuWidth 250.dp and a toggle
    // of 174.dp, the menu is 250.dp and the offset below is -76.dp.
    val menuWidth = maxOf(toggleWidth, minMenuWidth ?: toggleWidth)
    // A specified color in textStyle overrides the fixed default for the label, the arrow and
    // unselected items.
    val contentColor = textStyle?.color?.takeIf { it != Color.Unspecified } ?: Color(0xFF35353D)

    Box(modifier = modifier.width(toggleWidth)) {
        // Modifier order matters here. Clipping before the background rounds the fill. Applying
        // clickable before padding makes the padded area respond to taps as well.
        Row(
            modifier = Modifier
                .width(toggleWidth)
                .height(resolvedHeight)
                .clip(RoundedCornerShape(sdp(40)))
                .background(Color.White.copy(alpha = 0.98f))
                .border(sdp(1), Color(0xFFE4E4E4), RoundedCornerShape(sdp(40)))
                .clickable(onClick = onToggleExpanded)
                .padding(horizontal = fixedHorizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The explicit color, fontSize and fontWeight arguments take precedence over the same
            // values in style.
            Text(
                text = displayLabel,
                color = contentColor,
                fontSize = resolvedTextSize,
                fontWeight = textStyle?.fontWeight ?: FontWeight.Normal,
                lineHeight = resolvedTextSize * 1.3f,
                style = textStyle ?: LocalTextStyle.current,
            )
            Spacer(modifier = Modifier.width(sdp(8)))
            // The arrow points up while expanded and down otherwise. It has no content
            // description, so accessibility services rely on the label text alone.
            Icon(
                imageVector = if (expanded) {
                    Icons.Outlined.KeyboardArrowUp
                } else {
                    Icons.Outlined.KeyboardArrowDown
                },
                contentDescription = null,
                modifier = Modifier.width(sdp(24)).height(sdp(24)),
                tint = contentColor,
            )
        }
        // The menu is aligned to the right edge of the toggle when it is wider.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = Modifier.width(menuWidth),
            offset = DpOffset(toggleWidth - menuWidth, 0.dp),
            shape = RoundedCornerShape(sdp(18)),
            containerColor = Color.White,
            tonalElevation = sdp(0),
            border = BorderStroke(sdp(1), Color(0xFFE4E4E4)),
        ) {
            // isSelected repeats the key comparison for each row, so every item whose key matches
            // selectedKey is highlighted, not just the first.
            items.forEach { item ->
                val isSelected = itemKey(item) == selectedKey
                val enabled = itemEnabled(item)
                val subtitle = itemSubtitle(item)
                // Text color precedence is: disabled first, then selected, then the regular
                // content color. A disabled item that is also selected therefore shows the
                // disabled color.
                DropdownMenuItem(
                    text = {
                        val textColor = if (!enabled) {
                            CoreDropdownMenuDefaults.DisabledTextColor
                        } else if (isSelected) {
                            Color(0xFFFF6B1A)
                        } else {
                            contentColor
                        }
                        if (!subtitle.isNullOrBlank()) {
                            // A subtitle appears only when it is non-null and not blank; otherwise
                            // the single-line layout below is used.
                            Column(verticalArrangement = Arrangement.spacedBy(sdp(4))) {
                                Text(
                                    text = itemLabel(item),
                                    color = textColor,
                                    fontSize = resolvedItemFontSize,
                                    lineHeight = resolvedItemFontSize * 1.3f,
                                    style = textStyle ?: LocalTextStyle.current,
                                )
                                // The subtitle keeps its fixed secondary color unless minMenuWidth
                                // is set and the item is disabled, in which case it takes the
                                // disabled color.
                                Text(
                                    text = subtitle,
                                    color = if (minMenuWidth == null || enabled) Color(0xFF6A7282) else textColor,
                                    fontSize = resolvedItemFontSize * 0.9f,
                                    lineHeight = resolvedItemFontSize * 1.2f,
                                    style = textStyle ?: LocalTextStyle.current,
                                )
                            }
                        } else {
                            // Semibold weight marks the selected item only in this single-line
                            // layout; rows with a subtitle do not change weight.
                            Text(
                                text = itemLabel(item),
                                color = textColor,
                                fontSize = resolvedItemFontSize,
                                fontWeight = if (isSelected) {
                                    FontWeight.SemiBold
                                } else {
                                    textStyle?.fontWeight ?: FontWeight.Normal
                                },
                                style = textStyle ?: LocalTextStyle.current,
                            )
                        }
                    },
                    onClick = {
                        onItemClick(item)
                    },
                    modifier = Modifier.width(menuWidth),
                    enabled = enabled,
                )
            }
        }
    }
}

/**
 * Returns the advance width in pixels of text at the paint's current text size.
 */
private fun measureText(textPaint: Paint, text: String): Float {
    return textPaint.measureText(text)
}
