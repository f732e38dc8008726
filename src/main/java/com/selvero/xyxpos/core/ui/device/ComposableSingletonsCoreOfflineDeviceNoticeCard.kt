/*
 * Holds one shared composable taking a RowScope that renders a single localized label from the
 * core string resources, with font size and line height scaled through ssp.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.corebase.R

/**
 * The lambda is kept as a val on an object, so every caller reuses one instance instead of
 * building a new one.
 */
@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsCoreOfflineDeviceNoticeCard {
    // 离线设备提示卡片中 OutlinedButton 的按钮文字。
    val `offlineDeviceNoticeOutlinedButtonLambda` =
        @Composable { _: RowScope ->
            Text(
                stringResource(
                    R.string.core_master_view,
                ),
                fontSize = ssp(24),
                lineHeight = ssp(30),
            )
        }
}
