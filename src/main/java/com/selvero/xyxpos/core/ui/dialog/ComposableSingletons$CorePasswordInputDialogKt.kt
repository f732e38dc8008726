/*
 * Keeps one shared composable lambda that draws CorePasswordInputDialogLayer with a resource
 * title, a two-character password and empty callbacks for digit, delete, clear and dismiss.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.corebase.R

// Cached composable lambda used by the password input dialog preview.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CorePasswordInputDialogKt` {
    internal val `lambda$867571505`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 867571505,
            tracked = false,
        ) @Composable {
            // The password is passed in rather than held here, and no callback updates it, so it
            // stays "12" whatever keys are pressed.
            CorePasswordInputDialogLayer(
                title = stringResource(R.string.core_base_enter_password_to_authorize),
                password = "12",
                onDigitClick = {},
                onDeleteClick = {},
                onClearClick = {},
                onDismiss = {},
            )
        } as Function2<Composer, Int, Unit>
}
