/*
 * Rewrites each outgoing OkHttp request before it is sent. Date-time strings with fractional
 * seconds, in query parameters and JSON bodies, are cut to whole seconds. Common parameters from
 * the config and from an optional provider are then merged in without overwriting values the
 * caller already set. A shopId parameter is handled separately: depending on the skip and enforce
 * flags, any shopId the caller wrote is removed and, where allowed, replaced by the trusted value.
 * Two request headers act as per-call switches and are stripped before the request goes on.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Calls configProvider on every request instead of holding a config, so whatever it returns at
 * that moment is used.
 */
internal class CoreNetworkCommonParamsInterceptor(
    private val configProvider: () -> CoreNetworkConfig
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val config = configProvider()
        // A missing header gives null, and the nullable equals extension returns false for null,
        // so the flag stays off.
        val skipShopContext = chain.request().header("X-Core-Skip-Shop-Context")
            .equals("true", ignoreCase = true)
        val skipCommonParams = chain.request().header("X-Core-Skip-Common-Params")
            .equals("true", ignoreCase = true)
        // The flags were read from the original request above, so the control headers can be
        // removed here and never reach the server.
        val request = chain.request().newBuilder()
            .removeHeader("X-Core-Skip-Shop-Context")
            .removeHeader("X-Core-Skip-Common-Params")
            .build()
        // Drops entries whose value is null or blank once stringified, e.g. a="" and b=1 keeps
        // only b.
        val configCommonParams = config.commonParams.filterValues { !it?.toString().isNullOrBlank() }
        // A null provider yields an empty map; the provider is called once per request.
        val dynamicCommonParams = config.dynamicParamsProvider
            ?.getParams()
            .orEmpty()
            .filterValues { !it?.toString().isNullOrBlank() }
        val enforceTrustedShopContext = shouldEnforceTrustedShopContext(
            config.enforceTrustedShopContext,
            configCommonParams.keys,
            dynamicCommonParams.keys
        )
        // In enforce mode the shop comes only from a shopId request header that parses as a
        // positive Long, e.g. "12" gives 12 while "0" or "abc" gives null. Otherwise it is the
        // last shopId-like entry of the dynamic params, falling back to the config params.
        val trustedShopId = if (config.enforceTrustedShopContext) {
            request.header("shopId")?.toLongOrNull()?.takeIf { it > 0L }
        } else {
            shopContextParamValue(dynamicCommonParams) ?: shopContextParamValue(configCommonParams)
        }

        // With common params skipped nothing is merged and no missing shopId is added, but a
        // shopId the caller already sent can still be removed or replaced according to the flags.
        if (skipCommonParams) {
            return chain.proceed(
                request.withCoreCommonParams(
                    params = emptyMap(),
                    trustedShopId = trustedShopId,
                    enforceTrustedShopContext = enforceTrustedShopContext,
                    skipShopContext = skipShopContext,
                    addShopContextWhenMissing = false
                )
            )
        }

        // Config params go in first, dynamic params override them on equal keys, and shopId comes
        // last. Shop keys from both maps are dropped, so only the trusted value can appear.
        val commonParams = linkedMapOf<String, Any?>().apply {
            putAll(configCommonParams.filterKeys { !it.isShopContextParamKey() })
            putAll(dynamicCommonParams.filterKeys { !it.isShopContextParamKey() })
            if (!skipShopContext && trustedShopId != null) {
                put("shopId", trustedShopId)
            }
        }
        return chain.proceed(
            request.withCoreCommonParams(
                params = commonParams,
                trustedShopId = trustedShopId,
                enforceTrustedShopContext = enforceTrustedShopContext,
                skipShopContext = skipShopContext
            )
        )
    }
}

/**
 * Time normalization runs first, so the merge steps see the normalized query and body. The first
 * shop pass never adds a missing shopId. Only GET and DELETE touch the query, and only POST, PUT
 * and PATCH touch a JSON body; other methods get just the first two steps.
 */
fun Request.withCoreCommonParams(
    params: Map<String, Any?>,
    trustedShopId: Any?,
    enforceTrustedShopContext: Boolean,
    skipShopContext: Boolean,
    addShopContextWhenMissing: Boolean = true
): Request {
    val normalizedRequest = withBackendSecondPrecisionTimes()
    val requestWithTrustedShop = normalizedRequest.withTrustedShopQueryParam(
        trustedShopId = trustedShopId,
        enforceTrustedShopContext = enforceTrustedShopContext,
        skipShopContext = skipShopContext,
        addWhenMissing = false
    )
    return when (method.uppercase()) {
        "GET", "DELETE" -> requestWithTrustedShop.withCommonQueryParams(
            params = params,
            trustedShopId = trustedShopId,
            enforceTrustedShopContext = enforceTrustedShopContext,
            skipShopContext = skipShopContext,
            addShopContextWhenMissing = addShopContextWhenMissing
        )
        "POST", "PUT", "PATCH" -> requestWithTrustedShop.withCommonJsonBodyParams(
            params = params,
            trustedShopId = trustedShopId,
            enforceTrustedShopContext = enforceTrustedShopContext,
            skipShopContext = skipShopContext,
            addShopContextWhenMissing = addShopContextWhenMissing
        )
        else -> requestWithTrustedShop
    }
}

fun Request.withBackendSecondPrecisionTimes(): Request {
    return withBackendSecondPrecisionQueryTimes()
        .withBackendSecondPrecisionJsonTimes()
}

/**
 * Each entry holds name, original value and normalized value. The URL is rebuilt only if some
 * value changed.
 */
private fun Request.withBackendSecondPrecisionQueryTimes(): Request {
    val entries = (0 until url.querySize).map { index ->
        val name = url.queryParameterName(index)
        val value = url.queryParameterValue(index)
        Triple(name, value, if (name.isBackendDateTimeField()) value?.toBackendSecondPrecision() else value)
    }
    if (entries.isEmpty() || entries.all { it.second == it.third }) {
        return this
    }
    val urlBuilder = url.newBuilder()
    // Clearing the query and re-adding every entry keeps the original order and any repeated
    // names.
    urlBuilder.query(null)
    entries.forEach { (name, _, value) ->
        urlBuilder.addQueryParameter(name, value)
    }
    return newBuilder()
        .url(urlBuilder.build())
        .build()
}

/**
 * Only bodies whose content type mentions json are read, and unparseable JSON leaves the request
 * untouched. A changed body is re-serialized with WriteMapNullValue so explicit null fields are
 * kept.
 */
private fun Request.withBackendSecondPrecisionJsonTimes(): Request {
    val currentBody = body ?: return this
    val mediaType = currentBody.contentType()
    if (mediaType?.toString()?.contains("json", ignoreCase = true) != true) {
        return this
    }

    val buffer = Buffer()
    currentBody.writeTo(buffer)
    val charset = mediaType.charset(Charsets.UTF_8) ?: Charsets.UTF_8
    val json = runCatching { JSON.parse(buffer.readString(charset)) }.getOrNull() ?: return this
    if (!normalizeBackendSecondPrecisionTimes(json)) {
        return this
    }
    return newBuilder()
        .method(method, JSON.toJSONString(json, SerializerFeature.WriteMapNullValue).toRequestBody(mediaType))
        .build()
}

/**
 * Walks objects and arrays in place and returns true if anything changed. A string inside an array
 * is treated by the field name of the key that holds the array, so every string in a list under a
 * key like createdAt is normalized.
 */
private fun normalizeBackendSecondPrecisionTimes(
    value: Any?,
    parentField: String? = null
): Boolean {
    var changed = false
    when (value) {
        is JSONObject -> {
            // Keys are copied to a list first because values are replaced while iterating.
            value.keys.toList().forEach { key ->
                val current = value[key]
                if (current is String && key.isBackendDateTimeField()) {
                    val normalized = current.toBackendSecondPrecision()
                    if (normalized != current) {
                        value[key] = normalized
                        changed = true
                    }
                } else if (normalizeBackendSecondPrecisionTimes(current, key)) {
                    changed = true
                }
            }
        }
        is JSONArray -> {
            for (index in value.indices) {
                val current = value[index]
                if (current is String && parentField?.isBackendDateTimeField() == true) {
                    val normalized = current.toBackendSecondPrecision()
                    if (normalized != current) {
                        value[index] = normalized
                        changed = true
                    }
                } else if (normalizeBackendSecondPrecisionTimes(current, parentField)) {
                    changed = true
                }
            }
        }
    }
    return changed
}

/**
 * Matches a date, a space or T, a time, and 1 to 9 fractional digits, with nothing after; values
 * with a zone suffix such as Z or an offset do not match and stay as they are.
 */
private val BACKEND_FRACTIONAL_DATE_TIME_PATTERN =
    Regex("^(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}:\\d{2}:\\d{2})\\.\\d{1,9}$")

private fun String.toBackendSecondPrecision(): String {
    val match = BACKEND_FRACTIONAL_DATE_TIME_PATTERN.matchEntire(this) ?: return this
    // The separator is always rewritten to a space, so a value of the form yyyy-MM-ddTHH:mm:ss.SSS
    // becomes yyyy-MM-dd HH:mm:ss.
    return "${match.groupValues[1]} ${match.groupValues[2]}"
}

/**
 * Exact names ignore case, but the camelCase suffixes are case-sensitive: createdAt and startTime
 * match, while format does not, because it ends in lowercase "at" with no underscore.
 */
private fun String.isBackendDateTimeField(): Boolean {
    return equals("time", ignoreCase = true) ||
        equals("date", ignoreCase = true) ||
        equals("at", ignoreCase = true) ||
        equals("timestamp", ignoreCase = true) ||
        endsWith("Time") ||
        endsWith("Date") ||
        endsWith("At") ||
        endsWith("Timestamp") ||
        endsWith("_time", ignoreCase = true) ||
        endsWith("_date", ignoreCase = true) ||
        endsWith("_at", ignoreCase = true) ||
        endsWith("_timestamp", ignoreCase = true)
}

private fun Request.withCommonQueryParams(
    params: Map<String, Any?>,
    trustedShopId: Any?,
    enforceTrustedShopContext: Boolean,
    skipShopContext: Boolean,
    addShopContextWhenMissing: Boolean
): Request {
    // The shop rewrite runs again here with the caller's addShopContextWhenMissing, so a trusted
    // shopId can now be added to a query that lacked one.
    var updated = withTrustedShopQueryParam(
        trustedShopId = trustedShopId,
        enforceTrustedShopContext = enforceTrustedShopContext,
        skipShopContext = skipShopContext,
        addWhenMissing = addShopContextWhenMissing
    )
    if (params.isEmpty()) {
        return updated
    }
    val urlBuilder = updated.url.newBuilder()
    var changed = false
    params.forEach { (key, value) ->
        if (!key.isShopContextParamKey() && updated.url.queryParameter(key) == null) {
            urlBuilder.addQueryParameter(key, value.toString())
            changed = true
        }
    }
    if (!changed) {
        return updated
    }
    return updated.newBuilder()
        .url(urlBuilder.build())
        .build()
}

private fun Request.withCommonJsonBodyParams(
    params: Map<String, Any?>,
    trustedShopId: Any?,
    enforceTrustedShopContext: Boolean,
    skipShopContext: Boolean,
    addShopContextWhenMissing: Boolean
): Request {
    // Passes the request through unchanged if its media type is not JSON or its text does not
    // parse as a JSON object.
    val currentBody = body ?: return this
    val mediaType = currentBody.contentType() ?: return this
    if (!mediaType.toString().lowercase().contains("json")) {
        return this
    }

    val buffer = Buffer()
    currentBody.writeTo(buffer)
    val charset = mediaType.charset(Charsets.UTF_8) ?: Charsets.UTF_8
    val rawBody = buffer.readString(charset)
    val json = runCatching { JSON.parseObject(rawBody) }.getOrNull() ?: return this
    var changed = false
    // When skipping or enforcing, every case variant of shopId is removed from the body. The
    // trusted value is written back as shopId when not skipping and either adding is allowed or
    // the body had one, e.g. enforce with trusted 12 turns {"ShopID":5} into {"shopId":12}.
    if (skipShopContext || enforceTrustedShopContext) {
        val shopContextKeys = json.keys.filter { it.isShopContextParamKey() }
        shopContextKeys.forEach(json::remove)
        changed = shopContextKeys.isNotEmpty()
        if (
            !skipShopContext &&
            trustedShopId != null &&
            (addShopContextWhenMissing || shopContextKeys.isNotEmpty())
        ) {
            json["shopId"] = trustedShopId
            changed = true
        }
    }

    // As on the query path, keys already in the body are kept; null values are written as JSON
    // null.
    params.forEach { (key, value) ->
        if (!key.isShopContextParamKey() && !json.containsKey(key)) {
            json[key] = value
            changed = true
        }
    }
    if (!changed) {
        return this
    }
    return newBuilder()
        .method(method, JSON.toJSONString(json, SerializerFeature.WriteMapNullValue).toRequestBody(mediaType))
        .build()
}

/**
 * Does nothing unless skipping or enforcing. Removes every query name equal to shopId in any case,
 * then adds shopId when not skipping and either addWhenMissing is set or one was removed. E.g.
 * skip with ?shopId=3 drops it, and enforce with trusted 7 turns ?SHOPID=3 into ?shopId=7.
 */
private fun Request.withTrustedShopQueryParam(
    trustedShopId: Any?,
    enforceTrustedShopContext: Boolean,
    skipShopContext: Boolean,
    addWhenMissing: Boolean
): Request {
    if (!skipShopContext && !enforceTrustedShopContext) {
        return this
    }
    val shopParamNames = url.queryParameterNames.filter { it.isShopContextParamKey() }
    // Returns early when there is nothing to remove and nothing will be added, so the URL is not
    // rebuilt.
    if (shopParamNames.isEmpty() && (!addWhenMissing || skipShopContext || trustedShopId == null)) {
        return this
    }
    val urlBuilder = url.newBuilder()
    shopParamNames.forEach(urlBuilder::removeAllQueryParameters)
    if (!skipShopContext && trustedShopId != null && (addWhenMissing || shopParamNames.isNotEmpty())) {
        urlBuilder.addQueryParameter("shopId", trustedShopId.toString())
    }
    return newBuilder()
        .url(urlBuilder.build())
        .build()
}

internal fun String.isShopContextParamKey(): Boolean {
    return equals("shopId", ignoreCase = true)
}

/**
 * The last matching entry in iteration order wins, so if a map has both shopId and SHOPID the
 * later one is used; returns null when there is none.
 */
internal fun shopContextParamValue(params: Map<String, Any?>): Any? {
    return params.entries.lastOrNull { it.key.isShopContextParamKey() }?.value
}
