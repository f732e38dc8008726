/*
 * Shows the action waiting dialog in the IDE preview, in a fixed 900 by 560 dp frame on a light
 * background.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.manager.R

@Preview(
    name = "App Manager Action Dialog",
    showBackground = true,
    backgroundColor = 0xFFF8FAFC,
    widthDp = 900,
    heightDp = 560
)
@Composable
private fun AppManagerActionWaitingDialogPreview() {
    // Arguments are passed by position: a preparing-installation string resource, a sample label
    // and two empty callbacks.
    AppManagerActionWaitingDialog(
        R.string.manager_preparing_installation,
        "App Store",
        {},
        {}
    )
}
