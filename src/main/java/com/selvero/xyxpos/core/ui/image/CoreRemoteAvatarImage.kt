/*
 * Renders a remote image through CoreRemoteImage with circle cropping always on, passing modifier
 * and overlay content through unchanged.
 */
package com.selvero.xyxpos.core.ui.image

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 以圆形裁剪渲染远端头像；content 内容可选。
 */
@Composable
fun CoreRemoteAvatarImage(
    imageUrl: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {},
) {
    CoreRemoteImage(
        imageUrl = imageUrl,
        modifier = modifier,
        circleCrop = true,
        content = content,
    )
}
