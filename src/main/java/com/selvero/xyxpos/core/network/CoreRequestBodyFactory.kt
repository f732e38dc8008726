/*
 * Builds OkHttp request bodies with a UTF-8 JSON media type, serializing values through fastjson.
 * A null value is sent as an empty JSON object rather than as the literal null.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object CoreRequestBodyFactory {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    fun json(value: Any?): RequestBody {
        return JSON.toJSONString(value ?: emptyMap<String, Any?>()).toRequestBody(JSON_MEDIA_TYPE)
    }

    fun jsonSnapshot(value: Any?): RequestBody {
        return snapshotJsonString(value).toRequestBody(JSON_MEDIA_TYPE)
    }

    /**
     * Sends the string exactly as given, without checking that it is valid JSON.
     */
    fun jsonText(value: String): RequestBody {
        return value.toRequestBody(JSON_MEDIA_TYPE)
    }

    /**
     * DisableCircularReferenceDetect makes fastjson write an object that appears more than once in
     * full each time, instead of as a $ref back-reference.
     */
    fun snapshotJsonString(value: Any?): String {
        return JSON.toJSONString(
            value ?: emptyMap<String, Any?>(),
            SerializerFeature.DisableCircularReferenceDetect,
        )
    }

    /**
     * toMap keeps the last value for a repeated key, so a later pair overwrites an earlier one.
     */
    fun jsonMap(vararg pairs: Pair<String, Any?>): RequestBody {
        return json(pairs.toMap())
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}
