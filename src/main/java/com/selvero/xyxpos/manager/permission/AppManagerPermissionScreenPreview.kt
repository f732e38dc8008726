/*
 * Declares a design-time preview sized 1792 by 1062 dp that applies `OrderSystemTheme` with an
 * empty content block.
 */
package com.selvero.xyxpos.manager.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Preview(widthDp = 1792, heightDp = 1062, showBackground = true)
@Composable
private fun AppManagerPermissionScreenPreview() {
    OrderSystemTheme(1808f) {
    }
}
