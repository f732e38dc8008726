package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

/**
 * 基础弹窗配置。
 * - showScrim：是否展示遮罩
 * - scrimColor：遮罩颜色
 * - dismissOnOutsideClick：外部点击是否关闭（默认关闭，内部阻断点击）
 * - alignment：弹窗内容对齐方式
 * - fillMaxWidth / fillMaxHeight：是否铺满宽度 / 高度
 * - widthDp / heightDp：内容宽高（dp），为空表示按内容自适应
 * - horizontalWindowMarginDp / verticalWindowMarginDp：距窗口边缘的水平 / 垂直间距（dp）
 * - cornerRadiusDp：卡片圆角
 * - background：背景绘制方式
 * - animateEnter：是否启用进场动画
 */
data class BaseDialogConfig(
    val showScrim: Boolean = true,
    val scrimColor: Color = Color(0xA6221D1F),
    val dismissOnOutsideClick: Boolean = false,
    val alignment: Alignment = Alignment.Center,
    val fillMaxWidth: Boolean = false,
    val fillMaxHeight: Boolean = false,
    val widthDp: Float? = 560f,
    val heightDp: Float? = null,
    val horizontalWindowMarginDp: Float = 32f,
    val verticalWindowMarginDp: Float = 32f,
    val cornerRadiusDp: Float = 32f,
    // 背景绘制方式
    val background: DialogBackground = DialogBackground.ColorBackground(Color(0xCC402F2A)),
    // 启用进场动画
    val animateEnter: Boolean = false
)
