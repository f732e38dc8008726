package com.selvero.xyxpos.core.ui.text

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * UI/应用层需要直接展示字符串时使用。只描述文本来源，不要求 ViewModel 持有 Context，
 * Use this for displayable UI/application text without requiring a ViewModel Context.
 * 最终字符串由 Compose 或调用点显式解析。
 * Compose or the call site resolves the final string explicitly.
 */
sealed interface CoreText {
    /**
     * Shown verbatim and never looked up as a resource.
     */
    data class Raw(val value: String) : CoreText

    /**
     * CoreText arguments are resolved before formatting; null arguments become empty strings.
     */
    data class Resource(
        @param:StringRes val id: Int,
        val arguments: List<Any?> = emptyList(),
    ) : CoreText

    /**
     * 组合多个文本来源，解析时按顺序用分隔符拼接。
     * Combines several text sources, joined in order with the separator when resolved.
     */
    data class Composite(
        val parts: List<CoreText>,
        val separator: String = " ",
    ) : CoreText

    companion object {
        /**
         * Vararg arrays compare by identity; copying to a List gives Resource value equality.
         */
        fun resource(@StringRes id: Int, vararg arguments: Any?): CoreText =
            Resource(id, arguments.toList())

        fun raw(value: String): CoreText = Raw(value)

        /**
         * An empty parts list resolves to an empty string; both resolve overloads join parts the
         * same way.
         */
        fun composite(parts: List<CoreText>, separator: String = " "): CoreText =
            Composite(parts, separator)
    }
}

/**
 * Composable 内解析 CoreText。
 */
@Composable
fun CoreText.resolve(): String = when (this) {
    is CoreText.Raw -> value
    is CoreText.Resource -> stringResource(
        id,
        *arguments.map { if (it is CoreText) it.resolve() else (it ?: "") }.toTypedArray(),
    )
    is CoreText.Composite -> parts.mapIndexed { index, part ->
        // 除第一个部分外，每部分前加分隔符。
        // Every part except the first is preceded by the separator.
        (if (index == 0) "" else separator) + part.resolve()
    }.joinToString(separator = "")
}

/**
 * 没有 Compose 上下文时用 Context 解析 CoreText。
 */
fun CoreText.resolve(context: Context): String = when (this) {
    is CoreText.Raw -> value
    is CoreText.Resource -> context.getString(
        id,
        *arguments.map { if (it is CoreText) it.resolve(context) else (it ?: "") }.toTypedArray(),
    )
    is CoreText.Composite -> parts.joinToString(separator) { it.resolve(context) }
}
