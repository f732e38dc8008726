package com.selvero.xyxpos.core.storage

/**
 * 存储空间不足提示载荷。
 *
 * @property id 事件编号。
 * @property availableBytes 当前可用空间字节数。
 * @property thresholdBytes 提示阈值字节数。
 * @property reason 当前触发原因。
 */
data class CoreStorageSpaceWarning(
    val id: Long,
    val availableBytes: Long,
    val thresholdBytes: Long,
    val reason: String,
)
