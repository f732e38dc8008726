package com.selvero.xyxpos.core.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.corebase.R

/**
 * 存储空间预警对话框中复用的可组合 lambda 单例。
 */
object ComposableSingletonsCoreStorageSpaceDialogKt {
    /**
     * 对话框标题：存储空间不足。
     */
    internal val lowStorageTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.core_base_low_storage),
            fontSize = 30.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * 预览用的对话框内容。
     */
    internal val storageSpaceDialogPreview: @Composable () -> Unit = {
        CoreStorageSpaceDialog(
            warning = CoreStorageSpaceWarning(
                1L,
                1_500_000L,
                CoreStorageSpaceMonitor.WARNING_THRESHOLD_BYTES,
                "preview",
            ),
            onDismiss = {},
        )
    }

    /**
     * 确认按钮文本：知道了。
     */
    internal val gotItButtonText: @Composable RowScope.() -> Unit = {
        CoreActionButtonText(text = stringResource(R.string.core_base_got_it))
    }
}
