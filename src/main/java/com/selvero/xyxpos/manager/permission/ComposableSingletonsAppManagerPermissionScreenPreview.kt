/*
 * Caches one composable lambda, built on first access, for previewing the permission screen.
 */
package com.selvero.xyxpos.manager.permission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$AppManagerPermissionScreenPreviewKt` {
    // 预览用：只含一个待授权项、未在检查中的权限页面
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$-2116490404`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -2116490404,
            tracked = false,
        ) @Composable {
            // Passes a one-item list, false for the second parameter and an empty lambda, so
            // calling that callback from the screen has no effect.
            AppManagerPermissionScreen(
                listOf(AppManagerPermissionPreviewData.pendingItem),
                false,
                {},
            )
        } as (Composer, Int) -> Unit
}
