/*
 * Turns a raw JSON response body into a CoreParsedResponse through three stacked levels of checks.
 * parse only requires an object with an integer code. requireSuccess also passes the envelope
 * through CoreApiTransformer.requireSuccess. requireBooleanSuccess further requires a boolean data
 * field equal to true. Failures in the first two are routed through CoreNetworkErrorHandler.handle
 * before being rethrown.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R

internal object CoreResponseBodyParser {
    /**
     * 把原始 JSON 文本解析成统一响应模型。
     *
     * 解析失败会抛出带用户文案的 [CoreNetworkException]。
     */
    fun parse(rawBody: String): CoreParsedResponse = runCatching {
        val body: JSONObject = JSON.parseObject(rawBody)
            ?: throw CoreNetworkException(CoreNetworkErrorType.PARSE, "接口响应正文为空")
        // The cast only accepts a value fastjson already produced as an Int, so a quoted code
        // fails here as a PARSE error.
        val code = body["code"] as? Int
            ?: throw CoreNetworkException(CoreNetworkErrorType.PARSE, "接口响应缺少有效 code")
        val message = body.getString("msg").orEmpty()
        // ok stays nullable when the key is absent and is passed unchanged to both isSuccess and
        // the model.
        val ok = body.getBoolean("ok")
        CoreParsedResponse(
            body = body,
            code = code,
            msg = message,
            ok = ok,
            success = CoreApiTransformer.isSuccess(code, ok),
        )
    }.getOrElse { throwable -> throw CoreNetworkErrorHandler.handle(throwable) }

    /**
     * 解析并校验成功包络，返回可供动态接口读取 data 的正文。
     */
    fun requireSuccess(rawBody: String): CoreParsedResponse = runCatching {
        parse(rawBody).also { response ->
            CoreApiTransformer.requireSuccess(response.code, response.ok, response.msg)
        }
    }.getOrElse { throwable -> throw CoreNetworkErrorHandler.handle(throwable) }

    /** 只接受严格 `data == true` 的包络，避免缺字段被当作确认写入成功。 */
    fun requireBooleanSuccess(rawBody: String): CoreParsedResponse {
        val response = requireSuccess(rawBody)
        // A missing, null or non-boolean data, such as the string "true", is a PARSE error, so
        // only a real JSON false reaches the BUSINESS error below.
        val data = response.body["data"] as? Boolean
            ?: throw CoreNetworkException(CoreNetworkErrorType.PARSE, "布尔写接口缺少有效确认结果")
        if (!data) {
            throw CoreNetworkException(
                errorType = CoreNetworkErrorType.BUSINESS,
                message = response.msg.ifBlank { "接口未确认写入" },
                userText = if (response.msg.isBlank()) {
                    CoreText.resource(R.string.core_base_request_failed)
                } else {
                    null
                },
            )
        }
        return response
    }
}
