/*
 * Shows the self-update dialog inside the app theme for the IDE preview, fixed at a downloading
 * phase with release notes, and ignores both the confirm and dismiss actions, so nothing happens
 * when either is pressed.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdatePhase
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdateUiState

/**
 * Sample state: version 1.1.0 downloading at 38, all with no-op callbacks.
 */
@ComposePreview
@Composable
private fun AppManagerSelfUpdateDialogPreview() {
    OrderSystemTheme {
        AppManagerSelfUpdateDialog(
            state = AppManagerSelfUpdateUiState(
                version = "1.1.0",
                notes = "core-1.0.1",
                phase = AppManagerSelfUpdatePhase.DOWNLOADING,
                percent = 38,
            ),
            onConfirm = {},
            onDismiss = {}
        )
    }
}
