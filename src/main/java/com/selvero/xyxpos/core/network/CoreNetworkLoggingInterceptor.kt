/*
 * Logs each HTTP exchange through CoreLogger. A request block is written before the request
 * proceeds. Afterwards the interceptor writes either a response block with the elapsed
 * milliseconds, or a failure block plus an error entry before rethrowing. Body text goes through a
 * fixed sequence of steps: an endpoint gate, a text media-type check, a byte cap, a bounded read
 * (a preview for requests, a peek copy for responses), charset decoding, redaction of sensitive
 * JSON keys or key=value pairs, and then indentation by formatNetworkBodyForLog. Unless
 * showSensitiveData is set, URLs lose their query string and sensitive headers are masked.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import okhttp3.MediaType
import okhttp3.RequestBody
import java.nio.charset.Charset
import java.util.Locale

/**
 * 请求响应日志拦截器。
 *
 * ### 输出内容
 *
 * - 请求：url / method / headers / body
 * - 响应：url / method / code / success / 耗时 / headers / body
 * - 失败：耗时、异常类型与 message，记录后原样抛出
 *
 * body 读取受 [maxLogBodyBytes] 限制，该值不会超过 [MAX_LOG_BODY_BYTES_HARD_LIMIT]。
 *
 * @see CoreNetworkHttpStatusInterceptor
 */
class CoreNetworkLoggingInterceptor(
    maxLogBodyBytes: Long = MAX_LOG_BODY_BYTES_HARD_LIMIT,
    private val showSensitiveData: Boolean = false,
    private val logAllEndpointBodies: Boolean = false
) : Interceptor {

    /**
     * 日志读取 body 的字节上限。
     *
     * 使用 `coerceIn` 防止传入负数/过大值造成意外行为。
     */
    private val maxLogBodyBytes: Long = maxLogBodyBytes.coerceIn(0L, MAX_LOG_BODY_BYTES_HARD_LIMIT)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Computed once and reused for every block and for the logger's url argument, so the query
        // string appears only when showSensitiveData is true.
        val safeUrl = request.urlForNetworkLog(showSensitiveData)
        val start = System.currentTimeMillis()

        // Logged before proceeding, so the request is recorded even when the call then fails.
        logRequest(request, safeUrl)

        return try {
            val response = chain.proceed(request)
            val duration = System.currentTimeMillis() - start
            logResponse(response, safeUrl, duration)
            response
        } catch (throwable: Throwable) {
            val duration = System.currentTimeMillis() - start
            val sb = StringBuilder("========== HTTP FAILED ==========\n")
            sb.appendLine("url: $safeUrl")
            sb.appendLine("method: ${request.method}")
            sb.appendLine("duration: $duration")
            sb.appendLine("errorType: ${throwable::class.java.name}")
            sb.append("error: ${throwable.message}")
            CoreLogger.network("CoreNetwork", sb.toString(), url = safeUrl)
            CoreLogger.e("CoreNetwork", "network request failed url=$safeUrl", throwable)
            throw throwable
        }
    }

    private fun logRequest(request: Request, safeUrl: String) {
        val body = request.body
        val sb = StringBuilder()

        sb.appendLine("========== HTTP REQUEST ==========")
        sb.appendLine("url: $safeUrl")
        sb.appendLine("method: ${request.method}")
        sb.appendLine("headers:")
        // names() yields each distinct name once and header(name) returns its last value, so a
        // repeated header is logged as one line.
        request.headers.names().forEach { name ->
            val value = request.header(name).orEmpty()
            sb.appendLine("  $name: ${networkHeaderValueForLog(name, value, showSensitiveData)}")
        }

        if (body != null) {
            sb.appendLine("bodyBytes: ${body.safeContentLengthForLog()}")
            sb.appendLine("bodyType: ${body.contentType()}")
            // With the default logAllEndpointBodies = false, shouldLogDetailedNetworkBody returns
            // false for every URL, and the body prints as the not-logged placeholder.
            sb.appendNetworkBody(
                body.readForNetworkLog(
                    maxLogBodyBytes,
                    safeUrl.shouldLogDetailedNetworkBody(
                        logAllEndpointBodies = logAllEndpointBodies
                    ),
                    showSensitiveData
                )
            )
        }

        sb.append("==================================")
        CoreLogger.network("CoreNetwork", sb.toString(), url = safeUrl)
    }

    private fun logResponse(response: Response, safeUrl: String, duration: Long) {
        val body = response.body

        val sb = StringBuilder(RESPONSE_LOG_METADATA_CAPACITY)  // 响应元数据日志较长，预留缓冲避免扩容

        sb.appendLine("========== HTTP RESPONSE =========")
        sb.appendLine("url: $safeUrl")
        sb.appendLine("method: ${response.request.method}")
        sb.appendLine("code: ${response.code}")
        sb.appendLine("success: ${response.isSuccessful}")
        sb.appendLine("duration: $duration")
        sb.appendLine("headers:")
        response.headers.names().forEach { name ->
            val value = response.header(name).orEmpty()
            sb.appendLine("  $name: ${networkHeaderValueForLog(name, value, showSensitiveData)}")
        }

        if (body != null) {
            val contentLength = body.contentLength().takeIf { it >= 0L }
            sb.appendLine("bodyBytes: ${contentLength ?: "unknown"}")
            sb.appendLine("bodyType: ${body.contentType()}")
            // The read goes through the Response so that peekBody can copy the bytes without
            // consuming the body that the caller will read.
            sb.appendNetworkBody(
                response.readForNetworkLog(
                    maxLogBodyBytes,
                    safeUrl.shouldLogDetailedNetworkBody(
                        logAllEndpointBodies = logAllEndpointBodies
                    ),
                    showSensitiveData
                )
            )
        }

        sb.append("==================================")
        CoreLogger.network(
            tag = "CoreNetwork",
            message = sb.toString(),
            url = safeUrl
        )
    }

    private companion object {
        /**
         * 响应日志元数据预留长度。
         * 该长度不是日志体大小限制，只用于减少元数据拼接时的 StringBuilder 扩容。
         */
        const val RESPONSE_LOG_METADATA_CAPACITY = 2048

        /**
         * 网络日志 body 的硬上限（1MB）。
         *
         * 不能无限制读取请求体/响应体，传入的上限会被限制在该值以内。
         */
        const val MAX_LOG_BODY_BYTES_HARD_LIMIT = 1024L * 1024L
    }
}

/**
 * Matched case-insensitively in networkHeaderValueForLog; Authorization is handled by its own
 * branch before this set is consulted.
 */
private val SENSITIVE_NETWORK_HEADERS = setOf(
    "Authorization",
    "Cookie",
    "Set-Cookie",
    "Proxy-Authorization",
)

private const val REDACTED_NETWORK_VALUE = "<redacted>"

/** Body text prepared for the network log and whether it was cut at the byte limit. */
internal data class NetworkBodyLog(val text: String, val truncated: Boolean = false)

/**
 * Entries are lowercase with separators removed because isSensitiveNetworkBodyField normalizes
 * JSON keys the same way before the lookup; for example new_password and NewPassword both become
 * newpassword.
 */
private val SENSITIVE_NETWORK_BODY_FIELDS = setOf(
    "password",
    "passwd",
    "pwd",
    "oldpassword",
    "newpassword",
    "confirmpassword",
    "shortpassword",
    "loginpassword",
    "paypassword",
    "tradepassword",
    "pin",
    "token",
    "accesstoken",
    "refreshtoken",
    "authorization",
    "cookie",
    "sessionid",
    "secret",
    "apikey",
    "mobile",
    "phone",
    "phonenumber",
    "telephone",
    "tel",
    "email",
    "idcard",
    "identitycard",
    "credentialno",
    "bankcardno",
    "cardnumber",
    "cvv",
    "authcode",
    "qrcode",
    "barcode",
    "openid",
    "paymentpayload",
    "qris",
    "qriscode",
    "paycode",
    "checkouturl",
    "memberid",
    "membercode",
    "membername",
    "membertext",
    "vipid",
    "vipcode",
    "vipname",
    "customerid",
    "customername",
    "userid",
    "employeeid",
    "staffid",
    "birthday",
    "birthdate",
    "address",
    "deviceid",
    "devicesn",
    "serialno",
    "serialnumber",
)

/**
 * Fallback for bodies that fastjson cannot parse, such as form data or JSON cut at the byte limit.
 * Group 1 captures the key, an optional quote and the colon or equals separator. The value is a
 * double- or single-quoted string with escapes, or a run of characters up to a comma, closing
 * brace, closing bracket, ampersand or whitespace. Example: password=abc&page=1 becomes
 * password="<redacted>"&page=1, and the truncated {"token":"ab\"c" becomes {"token":"<redacted>".
 */
private val SENSITIVE_TEXT_FIELD_REGEX = Regex(
    pattern = "(?i)([\\\"']?(?:" +
        "password|passwd|pwd|" +
        "old[_-]?password|new[_-]?password|confirm[_-]?password|short[_-]?password|" +
        "login[_-]?password|pay[_-]?password|trade[_-]?password|pin|" +
        "token|access[_-]?token|refresh[_-]?token|authorization|cookie|session[_-]?id|secret|api[_-]?key|" +
        "mobile|phone|phone[_-]?number|telephone|tel|email|" +
        "id[_-]?card|identity[_-]?card|credential[_-]?no|" +
        "bank[_-]?card[_-]?no|card[_-]?number|cvv|" +
        "auth[_-]?code|qr[_-]?code|bar[_-]?code|open[_-]?id|payment[_-]?payload|" +
        "qris|qris[_-]?code|pay[_-]?code|checkout[_-]?url|" +
        "member[_-]?id|member[_-]?code|member[_-]?name|member[_-]?text|" +
        "vip[_-]?id|vip[_-]?code|vip[_-]?name|customer[_-]?id|customer[_-]?name|" +
        "user[_-]?id|employee[_-]?id|staff[_-]?id|birth[_-]?day|birth[_-]?date|" +
        "address|device[_-]?id|device[_-]?sn|serial[_-]?no|serial[_-]?number" +
        ")[\\\"']?\\s*[:=]\\s*)" +
        "(?:\\\"(?:\\\\.|[^\\\"\\\\])*\\\"|'(?:\\\\.|[^'\\\\])*'|[^,}\\]&\\s]+)",
)

/**
 * Empty text prints as <empty>. Placeholders such as <binary body> do not start with a bracket, so
 * the formatter only removes their line breaks. The truncation flag adds a separate bodyTruncated
 * line.
 */
internal fun StringBuilder.appendNetworkBody(bodyLog: NetworkBodyLog) {
    append("body:").append('\n')
    val formattedBody = bodyLog.text.takeIf { it.isNotEmpty() }
        ?.let { formatNetworkBodyForLog(it) }
        ?: "<empty>"
    append(formattedBody).append('\n')
    if (bodyLog.truncated) {
        append("bodyTruncated: true").append('\n')
    }
}

private fun RequestBody.readForNetworkLog(
    maxLogBodyBytes: Long,
    logThisRequestDetail: Boolean,
    showSensitiveData: Boolean,
): NetworkBodyLog {
    // Checks run from cheapest to costliest (endpoint gate, media type, zero cap, declared
    // length), so the body is read only when it can be logged.
    if (!logThisRequestDetail) {
        return NetworkBodyLog("<details not logged for this endpoint>")
    }
    val mediaType = contentType()
    if (!mediaType.isTextBodyForNetworkLog()) {
        return NetworkBodyLog("<binary body>")
    }
    if (maxLogBodyBytes <= 0) {
        // A cap of 0, the coerceIn floor, is reported as truncated without reading anything.
        return NetworkBodyLog("<body logging disabled>", truncated = true)
    }
    // An unknown length (-1), or a contentLength call that throws, passes this check and leaves
    // the byte cap to the preview read.
    val knownLength = runCatching { contentLength() }.getOrDefault(-1L)
    if (knownLength > maxLogBodyBytes) {
        return NetworkBodyLog("<body exceeds $maxLogBodyBytes bytes>", truncated = true)
    }
    // An exception raised inside this block becomes a placeholder that names the exception class
    // instead of propagating into the request.
    return runCatching {
        // One byte more than the cap is requested, so receiving more than the cap proves the body
        // is longer. With a 1024-byte cap, a 1025-byte preview is cut to 1024 bytes and flagged as
        // truncated. A null preview yields the one-shot placeholder.
        val prefix = captureNetworkPreview(
            maxBytes = maxLogBodyBytes + 1L,
        ) ?: return NetworkBodyLog("<one-shot or duplex body: not consumed for logging>")
        val truncated = prefix.size > maxLogBodyBytes
        val source = if (truncated) {
            // toInt stays in range because the cap is at most 1 MB. A cut inside a multi-byte
            // character decodes to a replacement character.
            prefix.copyOf(maxLogBodyBytes.toInt())
        } else {
            prefix
        }
        NetworkBodyLog(
            text = sanitizeNetworkBodyForLog(
                bodyText = String(source, mediaType.charsetForNetworkLog()),
                showSensitiveData = showSensitiveData,
            ),
            truncated = truncated,
        )
    }.getOrElse { error ->
        NetworkBodyLog("<body unavailable: ${error.javaClass.simpleName}>")
    }
}

private fun Response.readForNetworkLog(
    maxLogBodyBytes: Long,
    logThisRequestDetail: Boolean,
    showSensitiveData: Boolean,
): NetworkBodyLog {
    // A missing body yields empty text, which appendNetworkBody prints as <empty>.
    val responseBody = body ?: return NetworkBodyLog("")
    if (!logThisRequestDetail) {
        return NetworkBodyLog("<details not logged for this endpoint>")
    }
    val mediaType = responseBody.contentType()
    if (!mediaType.isTextBodyForNetworkLog()) {
        return NetworkBodyLog("<binary body>")
    }
    if (maxLogBodyBytes <= 0) {
        return NetworkBodyLog("<body logging disabled>", truncated = true)
    }
    return runCatching {
        // peekBody copies at most cap+1 bytes into a new body and leaves the original stream
        // unread for the caller.
        val rawSource = peekBody(maxLogBodyBytes + 1L).bytes()
        // Truncation is also flagged when the declared length exceeds the cap, even if the peek
        // itself ended early.
        val truncated = rawSource.size > maxLogBodyBytes ||
            responseBody.contentLength() > maxLogBodyBytes
        val source = if (rawSource.size > maxLogBodyBytes) {
            rawSource.copyOf(maxLogBodyBytes.toInt())
        } else {
            rawSource
        }
        NetworkBodyLog(
            text = sanitizeNetworkBodyForLog(
                bodyText = String(source, mediaType.charsetForNetworkLog()),
                showSensitiveData = showSensitiveData,
            ),
            truncated = truncated,
        )
    }.getOrElse { error ->
        NetworkBodyLog("<body unavailable: ${error.javaClass.simpleName}>")
    }
}

private fun MediaType?.isTextBodyForNetworkLog(): Boolean {
    val mediaType = this ?: return false
    val type = mediaType.type.lowercase(Locale.ROOT)
    val subtype = mediaType.subtype.lowercase(Locale.ROOT)
    // Examples: application/json; charset=utf-8 and application/vnd.api+json count as text, while
    // image/png, multipart/form-data and a missing type do not.
    return type == "text" ||
        subtype.contains("json") ||
        subtype.contains("xml") ||
        subtype == "x-www-form-urlencoded" ||
        subtype == "javascript" ||
        subtype == "graphql"
}

private fun MediaType?.charsetForNetworkLog(): Charset {
    // Uses the media type's charset parameter when it has one, otherwise UTF-8.
    return this?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
}

fun sanitizeNetworkBodyForLog(bodyText: String, showSensitiveData: Boolean = false): String {
    if (showSensitiveData) return bodyText
    // The fastjson parse decides the path. Any non-null result is redacted in place and serialized
    // again in compact form, so the original spacing is lost before formatting. Parse failures
    // fall through to the regex.
    val parsed = runCatching { JSON.parse(bodyText) }.getOrNull()
    if (parsed != null) {
        redactSensitiveJsonValue(parsed)
        return JSON.toJSONString(parsed)
    }

    return SENSITIVE_TEXT_FIELD_REGEX.replace(bodyText) { match ->
        match.groupValues[1] + "\"$REDACTED_NETWORK_VALUE\""
    }
}

private fun redactSensitiveJsonValue(value: Any?) {
    when (value) {
        is JSONObject -> {
            // Loops over a copy of the keys while values are written back into the same object. A
            // sensitive key has its whole value replaced, even an object or array, and is not
            // descended into. Scalars are left alone.
            value.keys.toList().forEach { key ->
                val child = value[key]
                if (isSensitiveNetworkBodyField(key)) {
                    value[key] = REDACTED_NETWORK_VALUE
                } else {
                    redactSensitiveJsonValue(child)
                }
            }
        }
        is JSONArray -> {
            value.forEach(::redactSensitiveJsonValue)
        }
    }
}

private fun isSensitiveNetworkBodyField(field: String): Boolean {
    // Lowercasing and dropping every character that is not a letter or digit makes Access-Token,
    // access_token and accessToken all match accesstoken.
    val normalized = field.lowercase(Locale.ROOT)
        .filter { it.isLetterOrDigit() }
    return normalized in SENSITIVE_NETWORK_BODY_FIELDS
}

internal fun Request.urlForNetworkLog(showSensitiveData: Boolean): String {
    if (showSensitiveData) return url.toString()
    return url.newBuilder()
        .query(null)
        .build()
        .toString()
}

internal fun RequestBody.safeContentLengthForLog(): String {
    // contentLength may throw for some bodies; failures and negative lengths both print as
    // unknown.
    return runCatching { contentLength().takeIf { it >= 0L } }
        .getOrNull()
        ?.toString()
        ?: "unknown"
}

fun networkHeaderValueForLog(name: String, value: String, showSensitiveData: Boolean = false): String {
    if (showSensitiveData) return value
    // Checked first so that a blank Authorization value logs as <empty> rather than being masked;
    // any other value becomes <redacted>.
    if (name.equals("Authorization", ignoreCase = true)) {
        return authorizationHeaderForNetworkLog(value)
    }
    // Cookie, Set-Cookie and Proxy-Authorization are masked whatever their value.
    return if (SENSITIVE_NETWORK_HEADERS.any { name.equals(it, ignoreCase = true) }) {
        REDACTED_NETWORK_VALUE
    } else {
        value
    }
}

private fun authorizationHeaderForNetworkLog(value: String): String {
    return if (value.trim().isEmpty()) "<empty>" else REDACTED_NETWORK_VALUE
}

fun String.shouldLogDetailedNetworkBody(logAllEndpointBodies: Boolean): Boolean {
    // The receiver URL is not consulted; the result is the flag alone, so detailed body logging is
    // on for all endpoints or for none.
    return logAllEndpointBodies
}
