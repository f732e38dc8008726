/*
 * Console printer for network logs: each message is split by buildSearchableNetworkLogChunks using
 * the search keyword and raw flag, and every chunk is written with Log.println at the given level
 * and tag.
 */
package com.selvero.xyxpos.core.log

import android.util.Log
import com.elvishew.xlog.printer.Printer

/** 网络日志打印器：把消息拆成可搜索的分块输出到 Android 日志控制台。 */
class CoreNetworkAndroidPrinter(
    private val searchUrl: String = "",
    private val rawText: Boolean = false,
) : Printer {
    /** 逐 chunk 输出，避免长消息被控制台截断。 */
    override fun println(logLevel: Int, tag: String, msg: String) {
        buildSearchableNetworkLogChunks(
            msg,
            searchUrl,
            rawText,
        ).forEach { chunk ->
            Log.println(logLevel, tag, chunk)
        }
    }
}
