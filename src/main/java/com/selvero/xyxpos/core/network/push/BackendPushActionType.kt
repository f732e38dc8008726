/*
 * Maps push-envelope action strings to a fixed enum, so unknown actions can be rejected.
 */
package com.selvero.xyxpos.core.network.push

/**
 * push 信封里的动作类型。
 */
internal enum class BackendPushActionType {
    ADD,
    UPDATE,
    DELETE,
    REFRESH,
    PASS,
    REFUSE,
    CANCEL,
    SETTLE,
    LOCK;

    companion object {
        // fromValue 把外部字符串映射到受控枚举，无法识别时返回 null。
        fun fromValue(value: String?): BackendPushActionType? {
            // Trimming and uppercasing make " add " match ADD; a null input normalizes to blank
            // and matches no name.
            val normalized = value?.trim()?.uppercase().orEmpty()
            return entries.firstOrNull { it.name == normalized }
        }
    }
}
