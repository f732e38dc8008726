/*
 * Holds one shared composable lambda that draws CoreBlockingLoadingDialog with a fixed message and
 * color, so every caller reuses the same instance rather than building a new lambda on each
 * composition.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Cached composable lambda used by the blocking loading dialog preview.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CoreBlockingLoadingDialogKt` {
    /**
     * A fixed key and tracked = false mean Compose matches this group by key and keeps no
     * recompose scope for the lambda.
     */
    internal val `lambda$1956402353`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1956402353,
            tracked = false,
        ) @Composable {
            CoreBlockingLoadingDialog(
                message = "Processing…",
                color = Color(0xFFFF5C00),
            )
        } as Function2<Composer, Int, Unit>
}
