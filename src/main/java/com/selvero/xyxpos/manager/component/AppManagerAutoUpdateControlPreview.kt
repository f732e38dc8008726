package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
private fun AppManagerAutoUpdateControlPreview() {
    // The theme with a fixed 560 width gives the scaled sizes a basis; the empty callback keeps
    // the switch on.
    OrderSystemTheme(designWidthDp = 560f) {
        AppManagerAutoUpdateControl(checked = true, onChanged = {})
    }
}
