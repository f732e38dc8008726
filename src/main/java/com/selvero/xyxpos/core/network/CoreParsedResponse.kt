/*
 * A JSON response body together with its parsed code, message and flags.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject

data class CoreParsedResponse(
    val body: JSONObject,
    val code: Int,
    val msg: String,
    val ok: Boolean?,
    val success: Boolean,
)
