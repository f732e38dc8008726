/*
 * Checks HTTP and MQTT endpoint strings, with each public method either throwing
 * IllegalArgumentException or returning the input trimmed. All checks go through parseAbsoluteUri,
 * which rejects empty, unparsable, host-less or credential-bearing URLs. The HTTP checks then
 * restrict the scheme, compare authorities with default ports filled in, or reject local and
 * private hosts. The MQTT check accepts mqtts and ssl, and accepts tcp only when the caller allows
 * it.
 */
package com.selvero.xyxpos.core.network

import java.net.InetAddress
import java.net.URI

/**
 * 网络入口的统一安全策略。
 *
 * 默认只接受 HTTPS 与 TLS MQTT；明文 HTTP 和明文 MQTT 只能由调用方显式放行。
 */
object CoreTransportSecurityPolicy {
    private const val SCHEME_HTTP = "http"
    private const val SCHEME_HTTPS = "https"
    private const val SCHEME_TCP = "tcp"
    private val MQTT_TLS_SCHEMES = setOf("mqtts", "ssl")

    @JvmStatic
    fun requireSecureHttpUrl(
        rawUrl: String,
        allowCleartextHttp: Boolean = false,
    ): String {
        val uri = parseAbsoluteUri(rawUrl, "HTTP")
        val scheme = uri.scheme.lowercase()
        // The first require rejects unknown schemes, and http passes it only to be rejected by the
        // second unless allowCleartextHttp is true.
        require(scheme == SCHEME_HTTPS || scheme == SCHEME_HTTP) {
            "HTTP 地址只支持 https://"
        }
        require(scheme == SCHEME_HTTPS || allowCleartextHttp) {
            "正式包禁止使用明文 HTTP 地址"
        }
        return rawUrl.trim()
    }

    /** 要求目标地址与受信任的 base URL 协议、主机和端口一致。 */
    @JvmStatic
    fun requireSameHttpAuthority(
        rawUrl: String,
        trustedBaseUrl: String,
    ): String {
        val target = parseHttpUri(rawUrl)
        val trusted = parseHttpUri(trustedBaseUrl)
        require(
            target.scheme.equals(trusted.scheme, ignoreCase = true) &&
                target.host.equals(trusted.host, ignoreCase = true) &&
                target.effectiveHttpPort == trusted.effectiveHttpPort,
        ) { "正式包禁止请求未受信任的网络主机" }
        return rawUrl.trim()
    }

    /** 拒绝本机、内网、链路本地、组播等非公网主机地址。 */
    @JvmStatic
    fun requireRemoteHttpUrl(rawUrl: String): String {
        // Brackets and a trailing dot are stripped, so [::1] is checked as ::1 and "localhost." as
        // localhost.
        val host = parseHttpUri(rawUrl).host
            .trim()
            .removePrefix("[")
            .removeSuffix("]")
            .lowercase()
            .trimEnd('.')
        val privateHostName = host == "localhost" || host.endsWith(".localhost")
        // Only hosts shaped like IP literals go to getByName, and ordinary host names other than
        // the localhost forms pass without any address check.
        val literalCandidate = host.contains(':') || host.all { it.isDigit() || it == '.' }
        val privateLiteral = literalCandidate && runCatching {
            val address = InetAddress.getByName(host)
            address.isLoopbackAddress ||
                address.isAnyLocalAddress ||
                address.isLinkLocalAddress ||
                address.isSiteLocalAddress ||
                address.isMulticastAddress ||
                address.isIpv6UniqueLocalAddress()
        }.getOrDefault(false)
        require(!privateHostName && !privateLiteral) { "正式包禁止使用本机或通配网络地址" }
        return rawUrl.trim()
    }

    /**
     * `mqtts` 与 `ssl` 为 TLS 协议；明文 `tcp://` 只有显式放行时才接受。
     */
    @JvmStatic
    fun requireSecureMqttUrl(
        rawUrl: String,
        allowCleartextMqtt: Boolean = false,
    ): String {
        val scheme = parseAbsoluteUri(rawUrl, "MQTT").scheme.lowercase()
        require(scheme in MQTT_TLS_SCHEMES || scheme == SCHEME_TCP) {
            "MQTT 地址只支持 mqtts:// 或 ssl://"
        }
        require(scheme in MQTT_TLS_SCHEMES || allowCleartextMqtt) {
            "正式包禁止使用明文 MQTT 地址"
        }
        return rawUrl.trim()
    }

    private fun parseAbsoluteUri(
        rawUrl: String,
        transportName: String,
    ): URI {
        val trimmed = rawUrl.trim()
        require(trimmed.isNotEmpty()) { "$transportName 地址为空" }
        val uri = runCatching { URI(trimmed) }.getOrElse { throwable ->
            throw IllegalArgumentException("$transportName 地址无效", throwable)
        }
        // java.net.URI leaves host null when the authority is not a valid server name, for example
        // one containing an underscore, so such URLs are rejected here.
        require(uri.isAbsolute && !uri.host.isNullOrBlank()) {
            "$transportName 地址必须包含协议和主机"
        }
        require(uri.userInfo == null) { "$transportName 地址禁止内嵌账号或凭据" }
        return uri
    }

    private val URI.effectiveHttpPort: Int
        get() = when {
            // URI reports -1 when the URL omits the port.
            port >= 0 -> port
            scheme.equals(SCHEME_HTTPS, ignoreCase = true) -> 443
            else -> 80
        }

    private fun parseHttpUri(rawUrl: String): URI {
        val uri = parseAbsoluteUri(rawUrl, "HTTP")
        require(uri.scheme.equals(SCHEME_HTTP, ignoreCase = true) ||
            uri.scheme.equals(SCHEME_HTTPS, ignoreCase = true)) {
            "HTTP 地址只支持 https://"
        }
        return uri
    }

    private fun java.net.InetAddress.isIpv6UniqueLocalAddress(): Boolean {
        val bytes = address
        // Masking the first byte with 0xfe matches both 0xfc and 0xfd, which covers fc00::/7, and
        // 4-byte IPv4 addresses fail the size check.
        return bytes.size == 16 && (bytes.first().toInt() and 0xfe) == 0xfc
    }
}
