package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.manager.R

/**
 * Fixed 900 by 560 dp canvas; the two empty lambdas leave the dialog's actions inert.
 */
@Composable
private fun AppManagerActionWaitingDialogPreview() {
    AppManagerActionWaitingDialog(
        R.string.manager_preparing_installation,
        "App Store",
        {},
        {}
    )
}
