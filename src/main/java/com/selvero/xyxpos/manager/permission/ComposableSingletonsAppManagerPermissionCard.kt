/*
 * Holds a composable lambda that renders the permission card for previewing.
 */
package com.selvero.xyxpos.manager.permission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The lambda is stored in a val on this object, so it is created once on first access and then
 * shared by every caller.
 */
object `ComposableSingletons$AppManagerPermissionCardKt` {
    // 预览用：展示已授权状态的权限卡片
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$912668802`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 912668802,
            tracked = false,
        ) @Composable {
            AppManagerPermissionCard(AppManagerPermissionPreviewData.grantedItem)
        } as (Composer, Int) -> Unit
}
