/*
 * Draws three small, stateless selection controls for dialogs: a circular radio indicator, a
 * rounded-square checkbox and a pill-shaped switch, each built from plain Box layouts. The caller
 * holds the value and passes it in with a callback, and each control only draws that value and
 * reports clicks. The radio and checkbox accept a null callback and then show state only, with no
 * click handling. All sizes come from the private constants at the end, passed through sdp().
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun CoreDialogRadioIndicator(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selectedColor: Color = BrandOrange,
    unselectedColor: Color = Color(0xFFD1D5DC),
) {
    // A null onClick gives an empty Modifier, so the indicator gets no click target and no
    // radio-button role of its own.
    val selectableModifier = if (onClick == null) {
        Modifier
    } else {
        Modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick,
        )
    }
    // Size is applied before selectable, so the click area matches the 28 sdp circle exactly.
    Box(
        modifier = modifier
            .size(DIALOG_SELECTION_INDICATOR_SIZE_DP.sdp())
            .then(selectableModifier)
            .border(
                width = DIALOG_SELECTION_BORDER_WIDTH_DP.sdp(),
                color = if (selected) selectedColor else unselectedColor,
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When selected, a 14 sdp filled dot is centred in the 28 sdp ring, leaving 7 sdp on each
        // side, 2 sdp of which is the border.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(DIALOG_RADIO_DOT_SIZE_DP.sdp())
                    .background(selectedColor, CircleShape),
            )
        }
    }
}

@Composable
fun CoreDialogCheckboxIndicator(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checkedColor: Color = BrandOrange,
    uncheckedColor: Color = Color(0xFFD1D5DC),
) {
    // toggleable calls onCheckedChange with the negated value, so the callback receives !checked.
    // With a null callback, no toggle handling is added.
    val toggleableModifier = if (onCheckedChange == null) {
        Modifier
    } else {
        Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Checkbox,
            onValueChange = onCheckedChange,
        )
    }
    // The background comes before the border, so the fill sits under the stroke. Both use the same
    // 5 sdp corner radius so they line up. When checked, fill and border share checkedColor and
    // read as one solid square.
    Box(
        modifier = modifier
            .size(DIALOG_SELECTION_INDICATOR_SIZE_DP.sdp())
            .then(toggleableModifier)
            .background(
                if (checked) checkedColor else Color.Transparent,
                RoundedCornerShape(DIALOG_CHECKBOX_CORNER_RADIUS_DP.sdp()),
            )
            .border(
                width = DIALOG_SELECTION_BORDER_WIDTH_DP.sdp(),
                color = if (checked) checkedColor else uncheckedColor,
                shape = RoundedCornerShape(DIALOG_CHECKBOX_CORNER_RADIUS_DP.sdp()),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The white check is 20 sdp inside the 28 sdp box. Its contentDescription is null because
        // the Checkbox role already carries the state.
        if (checked) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(DIALOG_CHECK_ICON_SIZE_DP.sdp()),
                tint = Color.White,
            )
        }
    }
}

@Composable
fun CoreDialogSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checkedTrackColor: Color = Color(0xFF33B76B),
    uncheckedTrackColor: Color = Color(0xFFDFDFDF),
    thumbColor: Color = Color.White,
) {
    // The switch always has a callback, so it is always toggleable. The padding comes after the
    // background, so the track fills the full 52 by 32 sdp while the thumb is laid out in the
    // inner 44 by 24 sdp area.
    Box(
        modifier = modifier
            .size(
                width = DIALOG_SWITCH_WIDTH_DP.sdp(),
                height = DIALOG_SWITCH_HEIGHT_DP.sdp(),
            )
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .background(
                if (checked) checkedTrackColor else uncheckedTrackColor,
                CircleShape,
            )
            .padding(DIALOG_SWITCH_INSET_DP.sdp()),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 24 sdp thumb fills the inner height exactly. contentAlignment snaps it to the end or
        // start with no animation, so it moves 44 − 24 = 20 sdp between states.
        Box(
            modifier = Modifier
                .size(DIALOG_SWITCH_THUMB_SIZE_DP.sdp())
                .background(
                    color = thumbColor,
                    shape = CircleShape,
                ),
        )
    }
}

/**
 * Shows both states of each control side by side, with no-op callbacks so the clickable paths are
 * built.
 */
@Preview
@Composable
private fun CoreDialogSelectionControlsPreview() {
    OrderSystemTheme {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CoreDialogRadioIndicator(selected = true, onClick = {})
            CoreDialogRadioIndicator(selected = false, onClick = {})
            CoreDialogCheckboxIndicator(checked = true, onCheckedChange = {})
            CoreDialogCheckboxIndicator(checked = false, onCheckedChange = {})
            CoreDialogSwitch(checked = true, onCheckedChange = {})
            CoreDialogSwitch(checked = false, onCheckedChange = {})
        }
    }
}

/**
 * These values are in dp units and are passed through sdp() wherever they are used.
 */
private const val DIALOG_SELECTION_INDICATOR_SIZE_DP = 28
private const val DIALOG_SELECTION_BORDER_WIDTH_DP = 2
private const val DIALOG_RADIO_DOT_SIZE_DP = 14
private const val DIALOG_CHECKBOX_CORNER_RADIUS_DP = 5
private const val DIALOG_CHECK_ICON_SIZE_DP = 20
/**
 * The switch width minus twice the 4 sdp inset gives 44 sdp of travel area for the thumb.
 */
private const val DIALOG_SWITCH_WIDTH_DP = 52
private const val DIALOG_SWITCH_HEIGHT_DP = 32
private const val DIALOG_SWITCH_INSET_DP = 4
private const val DIALOG_SWITCH_THUMB_SIZE_DP = 24
