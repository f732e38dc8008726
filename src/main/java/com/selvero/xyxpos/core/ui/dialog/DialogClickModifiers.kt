/*
 * Adds a modifier that lets dialog content consume taps so they are not passed to click handlers
 * beneath it.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

// Swallows clicks on the dialog content without showing an indication.
fun Modifier.consumeDialogContentClicks(): Modifier = composed {
    // Remembered so the same source survives recomposition of this composed modifier.
    val interactionSource = remember { MutableInteractionSource() }
    clickable(
        interactionSource = interactionSource,
        indication = null
    ) { }
}
