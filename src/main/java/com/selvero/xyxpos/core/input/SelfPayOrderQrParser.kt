/*
 * Recognises text starting with PREFIX and turns the digits after it into a positive order id.
 */
package com.selvero.xyxpos.core.input

object SelfPayOrderQrParser {
    const val PREFIX = "Self-PayByPos-"

    fun parse(raw: String): SelfPayOrderQrParseResult {
        val trimmed = raw.trim()
        if (!trimmed.startsWith(PREFIX)) return SelfPayOrderQrParseResult.NotMatched

        // Self-PayByPos-123 gives Valid(123). Empty, non-digit, zero or overflowing ids give
        // Invalid.
        val orderIdText = trimmed.substring(PREFIX.length)
            .takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        val orderId = orderIdText?.toLongOrNull()?.takeIf { it > 0 }
            ?: return SelfPayOrderQrParseResult.Invalid

        return SelfPayOrderQrParseResult.Valid(orderId)
    }
}
