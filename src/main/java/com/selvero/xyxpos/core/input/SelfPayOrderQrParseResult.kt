package com.selvero.xyxpos.core.input

/**
 * Outcomes of a scan: an order id, a bad prefixed code, or unrelated text.
 */
sealed interface SelfPayOrderQrParseResult {
    data class Valid(val orderId: Long) : SelfPayOrderQrParseResult
    data object Invalid : SelfPayOrderQrParseResult
    data object NotMatched : SelfPayOrderQrParseResult
}
