/*
 * Previews the auto-update row switched on inside the app theme, using a 560 dp design width and a
 * no-op change handler.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Preview(name = "App Manager Auto Update Control", showBackground = true)
@Composable
private fun AppManagerAutoUpdateControlPreview() {
    OrderSystemTheme(designWidthDp = 560f) {
        AppManagerAutoUpdateControl(checked = true, onChanged = {})
    }
}
