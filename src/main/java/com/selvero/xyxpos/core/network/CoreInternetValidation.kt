package com.selvero.xyxpos.core.network

/**
 * 表达出网检测的三种结论。
 */
public enum class CoreInternetValidation {
    /** 当前无法取得明确的出网验证事实。 */
    UNKNOWN,

    /** 出网验证成功。 */
    VALIDATED,

    /** 出网验证失败。 */
    UNAVAILABLE,
}
