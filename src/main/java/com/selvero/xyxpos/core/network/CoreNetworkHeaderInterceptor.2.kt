package com.selvero.xyxpos.core.network

import okhttp3.HttpUrl
import okhttp3.Request

internal fun Request.withConfiguredHeaders(
    commonHeaders: Map<String, String>,
    dynamicHeaders: Map<String, String>,
    trustedShopId: String?,
    enforceTrustedShopContext: Boolean,
    skipShopContext: Boolean
): Request {
    val builder = newBuilder().header("Content-Type", "application/json")
    if (skipShopContext || enforceTrustedShopContext) {
        builder.removeHeader("shopId")
    }
    commonHeaders.forEach { (key, value) ->
        if (!isShopContextKey(key)) {
            builder.header(key, value)
        }
    }
    dynamicHeaders.forEach { (key, value) ->
        if (!isShopContextKey(key)) {
            builder.header(key, value)
        }
    }
    if (!skipShopContext && enforceTrustedShopContext) {
        if (!trustedShopId.isNullOrBlank()) {
            builder.header("shopId", trustedShopId)
        }
    }
    return builder.build()
}

internal fun shouldEnforceTrustedShopContext(
    explicitEnforcement: Boolean,
    vararg contextKeySets: Set<String>
): Boolean {
    if (explicitEnforcement) {
        return true
    }
    return contextKeySets.any { keys ->
        keys.any { key -> isShopContextKey(key) }
    }
}

private fun isShopContextKey(key: String): Boolean {
    return key.equals("shopId", ignoreCase = true)
}

internal fun Map<String, String>.shopContextValue(): String? {
    return entries.lastOrNull { (key, _) -> isShopContextKey(key) }
        ?.value
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

internal fun HttpUrl.isTokenFreePath(pathKeywords: List<String>): Boolean {
    val activePath = encodedPath.trimEnd('/').ifBlank { "/" }
    return pathKeywords.any { keyword ->
        val normalizedKeyword = keyword
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim('/')
            .takeIf { it.isNotBlank() }
            ?: return@any false
        val tokenFreePath = "/$normalizedKeyword"
        activePath == tokenFreePath || activePath.endsWith(tokenFreePath)
    }
}
