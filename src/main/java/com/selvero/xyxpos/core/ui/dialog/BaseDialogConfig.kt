package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

/**
 * 基础弹窗配置。
 * - showScrim：是否展示遮罩
 * - scrimColor：遮罩颜色
 * - dismissOnClickOutside：外部点击是否关闭（默认关闭，内部阻断点击）
 * - dismissOnBack：返回键是否关闭（为 false 时返回键被拦截而不关闭）
 * - alignment：弹窗内容对齐方式
 * - fillMaxWidth / fillMaxHeight：是否铺满宽度 / 高度
 * - maxWidth / heightDp：内容宽高（dp，受窗口可用尺寸限制），为空表示按内容自适应
 * - horizontalWindowMarginDp / verticalWindowMarginDp：距窗口边缘的水平 / 垂直间距（dp）
 * - cornerRadius：卡片圆角（设计稿 dp）
 * - background：背景绘制方式
 * - animateEnter：是否启用进场动画
 */
data class BaseDialogConfig(
    val showScrim: Boolean = true,
    val scrimColor: Color = Color(0xA6221D1F),
    val dismissOnClickOutside: Boolean = false,
    val dismissOnBack: Boolean = true,
    val alignment: Alignment = Alignment.Center,
    val fillMaxWidth: Boolean = false,
    val fillMaxHeight: Boolean = false,
    val maxWidth: Float? = 560f,
    val heightDp: Float? = null,
    val horizontalWindowMarginDp: Float = 32f,
    val verticalWindowMarginDp: Float = 32f,
    val cornerRadius: Float = 32f,
    // 背景绘制方式
    val background: DialogBackground = DialogBackground.ColorBackground(Color(0xCC402F2A)),
    // 启用进场动画
    val animateEnter: Boolean = false
)
