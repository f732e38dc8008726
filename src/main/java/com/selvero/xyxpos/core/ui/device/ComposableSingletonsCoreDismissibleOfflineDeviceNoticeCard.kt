/*
 * Holds a single shared, stateless composable that accepts a RowScope argument and emits nothing
 * when invoked.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsCoreDismissibleOfflineDeviceNoticeCard {
    // SwipeToDismissBox 的行插槽，这里不放任何内容。
    val `dismissibleNoticeRowLambda` =
        @Composable { _: RowScope ->
        }
}
