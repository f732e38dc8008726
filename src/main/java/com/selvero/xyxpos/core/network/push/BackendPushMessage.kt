package com.selvero.xyxpos.core.network.push

/**
 * push 信封的统一 DTO。
 */
internal data class BackendPushMessage(
    val type: BackendPushMessageType,
    val action: BackendPushActionType,
    val target: String,
    val api: String,
    val batchNo: String,
    val dataId: String,
    val content: String,
    val env: String,
    val createTime: String
)
