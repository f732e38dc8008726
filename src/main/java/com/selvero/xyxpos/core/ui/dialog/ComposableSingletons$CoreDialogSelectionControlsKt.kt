/*
 * Stores one shared composable lambda that lays out the three dialog selection controls side by
 * side, each fixed in its on state with empty change handlers. The controls sit in a padded,
 * top-aligned Row and are separated by empty Boxes of fixed width.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

// Cached composable lambda used by the selection controls preview.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CoreDialogSelectionControlsKt` {
    internal val `lambda$1102308625`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1102308625,
            tracked = false,
        ) @Composable {
            // Padding and gap widths use sdp rather than plain dp units, so all three spacings
            // change together.
            Row(
                modifier = Modifier.padding(24.sdp()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each control gets true and an empty callback, so tapping never changes what is
                // drawn.
                CoreDialogRadioIndicator(true, {})
                // This empty Box and the one below it are only gaps and have the same width as
                // each other.
                Box(modifier = Modifier.width(24.sdp()))
                CoreDialogCheckboxIndicator(
                    checked = true,
                    onCheckedChange = {},
                )
                Box(modifier = Modifier.width(24.sdp()))
                CoreDialogSwitch(
                    checked = true,
                    onCheckedChange = {},
                )
            }
        } as Function2<Composer, Int, Unit>
}
