package com.selvero.xyxpos.core.network

/**
 * 访问令牌确认结果：确认时的令牌值（null 表示清除）与确认序号；持久化前用序号判断是否已被更新的确认取代。
 */
internal data class CoreAccessTokenConfirmation(
    val tokenValue: String?,
    val revision: Long
)
