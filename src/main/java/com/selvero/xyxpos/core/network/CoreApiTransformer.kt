/*
 * Validates API response envelopes and turns any failure into a CoreApiBusinessException.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R

/**
 * API 响应校验转换器。
 *
 * code 为 0 或 200 且 ok 为 true 时视为成功。
 */
object CoreApiTransformer {
    fun isSuccess(code: Int, ok: Boolean?): Boolean {
        // Both conditions must hold, so code 200 with ok null still fails because ok must be
        // exactly true.
        return (code == CoreApiCode.SUCCESS_ZERO || code == CoreApiCode.SUCCESS_HTTP) && ok == true
    }

    fun requireSuccess(code: Int, ok: Boolean?, msg: String?) {
        if (!isSuccess(code, ok)) {
            // When msg is null or blank, the message falls back to fixed text and userText carries
            // the localized resource; otherwise userText stays null.
            throw CoreApiBusinessException(
                businessCode = code,
                message = msg?.takeIf { it.isNotBlank() } ?: "请求失败",
                userText = if (msg.isNullOrBlank()) {
                    CoreText.resource(R.string.core_base_request_failed)
                } else {
                    null
                },
            )
        }
    }
}
