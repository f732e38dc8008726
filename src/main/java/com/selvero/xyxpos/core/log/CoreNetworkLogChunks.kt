package com.selvero.xyxpos.core.log

/** Logcat cuts one entry at about 4 KB; a chunk stays well below that. */
private const val NETWORK_LOG_CHUNK_CHARS = 3000

/**
 * 把网络日志拆成可搜索的分块：每块都带 part 序号与搜索关键字（通常是请求 url），
 * 控制台按 url 搜索即可找到该消息的所有分块。rawText 为 true 时块头标出 raw=true（未脱敏原文）。
 * 空消息也输出一块；不在代理对中间截断。
 */
internal fun buildSearchableNetworkLogChunks(
    msg: String,
    searchUrl: String,
    rawText: Boolean,
): Iterable<String> {
    val bodies = mutableListOf<String>()
    var index = 0
    while (index < msg.length) {
        var end = (index + NETWORK_LOG_CHUNK_CHARS).coerceAtMost(msg.length)
        if (end < msg.length && Character.isHighSurrogate(msg[end - 1])) {
            end -= 1
        }
        bodies += msg.substring(index, end)
        index = end
    }
    if (bodies.isEmpty()) bodies += ""
    return bodies.mapIndexed { part, body ->
        buildString {
            append("part=").append(part + 1).append('/').append(bodies.size)
            if (searchUrl.isNotBlank()) append(" url=").append(searchUrl)
            if (rawText) append(" raw=true")
            append('\n').append(body)
        }
    }
}
