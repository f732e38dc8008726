/*
 * Business codes the API layer checks against; both 0 and 200 count as success.
 */
package com.selvero.xyxpos.core.network

/**
 * API 层使用到的业务码常量。
 */
object CoreApiCode {
    const val SUCCESS_ZERO = 0
    const val SUCCESS_HTTP = 200
    const val CAN_NOT_REFUND = 556
    const val FORCE_LOGIN = 409
    const val UNAUTHORIZED = 401
}
