package com.selvero.xyxpos.core.network

/**
 * Authorization 头处理工具。
 *
 * 约束：
 * - 兼容两种 token 格式（裸 token / Bearer token）。
 * - 输出统一为 `Bearer xxx`。
 */
object CoreAuthorization {
    /**
     * 统一把 token 归一化为 `Bearer xxx` 形式。
     */
    @JvmStatic
    fun normalizeBearer(value: String?): String {
        val raw = value?.trim().orEmpty()
        // Null or blank input returns an empty string, never a bare "Bearer ".
        if (raw.isEmpty()) {
            return ""
        }
        // The prefix check ignores case, so "bearer abc" is returned unchanged rather than
        // prefixed twice.
        return if (raw.startsWith("Bearer ", ignoreCase = true)) {
            raw
        } else {
            "Bearer $raw"
        }
    }
}
