package com.selvero.xyxpos.manager.permission

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * The preview uses a fixed 1792 by 1062 dp canvas with a background drawn.
 */
@Composable
private fun AppManagerPermissionScreenPreview() {
    OrderSystemTheme(1808f) {
    }
}
