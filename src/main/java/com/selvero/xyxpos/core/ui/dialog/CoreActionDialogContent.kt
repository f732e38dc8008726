/*
 * Shows a modal action dialog built from a CoreActionDialogUiState: a title row, a divider, an
 * optional scrolling message, an optional progress bar and the action buttons. The cancelable flag
 * turns on both the title row's close control and dismissal by tapping outside, and both of those
 * report through onCancel. Each button hands its own CoreDialogAction to onAction, so the caller
 * decides what a tap means. The buttons sit in a row or a column depending on how many actions
 * there are.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

/**
 * Keeps no state of its own, so every change to the dialog comes from a new state value or new
 * callbacks.
 */
@Composable
internal fun CoreActionDialogContent(
    state: CoreActionDialogUiState,
    cancelable: Boolean,
    onCancel: () -> Unit,
    onAction: (CoreDialogAction) -> Unit,
) {
    // Back-press dismissal is off even when cancelable is true, so the dialog's config never lets
    // the back key close it.
    BaseDialog(
        onDismissRequest = onCancel,
        config = BaseDialogConfig(
            maxWidth = 760f,
            cornerRadius = 16f,
            background = DialogBackground.ColorBackground(Color.White),
            dismissOnClickOutside = cancelable,
            dismissOnBack = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.sdp),
            verticalArrangement = Arrangement.spacedBy(24.sdp),
        ) {
            CoreDialogTitleRow(
                title = {
                    Text(
                        text = state.title,
                        fontSize = 30.ssp,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                showClose = cancelable,
                onDismiss = onCancel,
            )
            HorizontalDivider(color = Color(0xFFE4E4E4))

            // An empty message adds no child at all, so no scroll area or extra 24.sdp gap
            // appears.
            if (state.message.isNotEmpty()) {
                // weight(1f, fill = false) lets a long message shrink to leave room for the title
                // and buttons, and verticalScroll keeps the clipped text reachable; a short
                // message keeps its natural height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = state.message,
                        color = Color(0xFF667085),
                        fontSize = 20.ssp,
                    )
                }
            }

            // A null progress hides the bar; a value is passed as a lambda, which the indicator
            // reads as a fraction from 0f to 1f.
            state.progress?.let { progress ->
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    trackColor = Color(0xFFF1F2F4),
                )
            }

            // More than two actions are stacked vertically; otherwise they share one row.
            if (state.actions.size > 2) {
                // For three or more actions, each button spans the full width, stacked in list
                // order with 12.sdp gaps.
                Column(verticalArrangement = Arrangement.spacedBy(12.sdp)) {
                    state.actions.forEach { action ->
                        CoreActionDialogButton(
                            action = action,
                            modifier = Modifier.fillMaxWidth(),
                            onAction = onAction,
                        )
                    }
                }
            } else {
                // For one or two actions, weight(1f) splits the row equally, so two buttons each
                // get half the width less the 16.sdp gap; an empty list still leaves an empty row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.Top,
                ) {
                    state.actions.forEach { action ->
                        CoreActionDialogButton(
                            action = action,
                            modifier = Modifier.weight(1f),
                            onAction = onAction,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passes the same action object back on click, so the caller can tell which button was pressed.
 */
@Composable
private fun CoreActionDialogButton(
    action: CoreDialogAction,
    modifier: Modifier,
    onAction: (CoreDialogAction) -> Unit,
) {
    // The caller's modifier, which sets either width or weight, is extended with a minimum height;
    // primary actions get the token container with white text, and all others get light grey with
    // dark grey text.
    Button(
        onClick = { onAction(action) },
        modifier = modifier.heightIn(min = 72.sdpAtLeast(48f)),
        shape = CoreButtonTokens.PillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (action.primary) CoreButtonTokens.PrimaryContainer else Color(0xFFF3F4F6),
            contentColor = if (action.primary) Color.White else Color(0xFF4D5360),
        ),
        contentPadding = CoreButtonDefaults.contentPadding(),
    ) {
        CoreActionButtonText(text = action.text, fontSize = 24.ssp)
    }
}
