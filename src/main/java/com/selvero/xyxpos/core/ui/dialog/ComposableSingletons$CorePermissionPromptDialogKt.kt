/*
 * Keeps one shared composable lambda that shows CorePermissionPromptDialog with inline title,
 * message and button labels, plus no-op confirm and dismiss handlers.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda used by the permission prompt dialog preview.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CorePermissionPromptDialogKt` {
    internal val `lambda$-175024927`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -175024927,
            tracked = false,
        ) @Composable {
            // Unlike the other dialogs here, this text is written inline rather than read from
            // string resources, so it does not change with locale.
            CorePermissionPromptDialog(
                title = "安装应用权限",
                message = "安装下载完成的 APK 前，需要允许当前应用安装未知来源应用。请确认后前往系统页面开启。",
                confirmText = "去授权",
                dismissText = "暂不授权",
                onConfirm = {},
                onDismiss = {},
            )
        } as Function2<Composer, Int, Unit>
}
