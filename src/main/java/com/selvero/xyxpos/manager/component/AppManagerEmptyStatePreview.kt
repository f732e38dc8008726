/*
 * Private design-time previews render each empty-state variant inside OrderSystemTheme with
 * localized string resources. Being private, they can only be reached from this file.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.manager.R

@Preview
@Composable
private fun AppManagerEmptyStatePreview() {
    OrderSystemTheme {
        AppManagerEmptyState(
            title = stringResource(R.string.manager_empty_service_list),
            message = stringResource(R.string.manager_empty_service_list_desc)
        )
    }
}

@Preview
@Composable
private fun AppManagerInlineEmptyStatePreview() {
    OrderSystemTheme {
        // This variant applies fillMaxWidth itself, so it spans the full preview width.
        AppManagerInlineEmptyState(
            title = stringResource(R.string.manager_empty_open_apps),
            message = stringResource(R.string.manager_empty_open_apps_desc)
        )
    }
}
