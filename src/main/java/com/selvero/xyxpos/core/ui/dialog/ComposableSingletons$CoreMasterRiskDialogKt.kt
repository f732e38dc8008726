/*
 * Keeps two shared composable lambdas. One draws CoreMasterRiskDialog with a localized message and
 * no-op callbacks. The other draws cancel text as button content, using the RowScope-taking
 * Function3 shape that row content slots expect, and ignores the scope.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.corebase.R

// Cached composable lambdas used by the master risk dialog and its preview.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CoreMasterRiskDialogKt` {
    /**
     * Compose identifies this group by its fixed key, and tracked = false keeps it from being
     * tracked for invalidation.
     */
    internal val `lambda$-1424905556`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1424905556,
            tracked = false,
        ) @Composable {
            // The message is read from string resources during composition, so it follows the
            // current locale.
            CoreMasterRiskDialog(
                message = stringResource(R.string.core_master_confirm),
                onConfirm = {},
                onDismiss = {},
            )
        } as Function2<Composer, Int, Unit>

    // Content of the cancel OutlinedButton.
    internal val `lambda$680705768`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 680705768,
            tracked = false,
        ) @Composable { _: RowScope ->
            CoreActionButtonText(text = stringResource(R.string.core_action_cancel), fontSize = 24.ssp())
        } as Function3<RowScope, Composer, Int, Unit>
}
