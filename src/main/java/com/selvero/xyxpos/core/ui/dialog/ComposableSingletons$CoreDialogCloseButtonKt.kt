/*
 * Keeps one shared composable lambda that renders CoreDialogCloseButton, cast to the
 * Composer-and-Int function shape the Compose runtime invokes.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda used by the dialog close button preview.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CoreDialogCloseButtonKt` {
    internal val `lambda$-1140057903`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1140057903, false) @Composable {
            // The empty onClick means a tap does nothing here.
            CoreDialogCloseButton(onClick = {})
        } as Function2<Composer, Int, Unit>
}
