package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.corebase.R

/**
 * 窗格头返回按钮的文字内容。
 */
internal val paneHeaderBackButtonText: @Composable RowScope.() -> Unit = {
    CoreActionButtonText(stringResource(R.string.core_action_back))
}
