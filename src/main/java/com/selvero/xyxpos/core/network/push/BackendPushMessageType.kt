/*
 * Maps push-envelope message-class strings to a fixed enum, rejecting unknown values.
 */
package com.selvero.xyxpos.core.network.push

/**
 * push 信封里的消息类（message class）。
 */
internal enum class BackendPushMessageType {
    DATA,
    BATCH,
    PROCESS,
    ORDER,
    PAYMENT;

    companion object {
        // fromValue 负责把后端字符串转成枚举，无法识别时返回 null。
        fun fromValue(value: String?): BackendPushMessageType? {
            // Matching ignores case and surrounding spaces, so "order" and " ORDER " both give
            // ORDER.
            val normalized = value?.trim()?.uppercase().orEmpty()
            return entries.firstOrNull { it.name == normalized }
        }
    }
}
