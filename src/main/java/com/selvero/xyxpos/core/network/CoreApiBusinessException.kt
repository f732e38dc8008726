package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * 业务失败异常。
 *
 * 用于保留后端原始 message，同时为用户提示提供静态兜底文本。
 */
class CoreApiBusinessException(
    val businessCode: Int,
    override val message: String,
    val userText: CoreText? = null,
) : RuntimeException(message)
