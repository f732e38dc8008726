package com.selvero.xyxpos.core.network

import java.io.InputStream

/**
 * 公开资源拉取的返回值：把字节流、长度，以及"中止网络"回调封装在一起。
 * [cancel] 默认为空操作。
 */
data class CorePublicResource(
    val stream: InputStream,
    val contentLength: Long,
    val cancel: () -> Unit = {},
)
