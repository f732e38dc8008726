/*
 * Indents JSON-looking log bodies without parsing them. A scanner that checks only brackets and
 * strings first confirms the text is one complete container. A single pass then writes it out
 * again with two-space indentation, dropping whitespace outside strings and copying string
 * contents unchanged. Text that fails the check comes back with carriage returns and line feeds
 * removed, so each log entry stays on one line. The indentation pass relies on the empty-container
 * helpers, which look at the trimmed text on either side of each bracket.
 */
package com.selvero.xyxpos.core.network

private const val JSON_LOG_INDENT_SPACES = 2

/**
 * JSON body 格式化日志时预估的扩容大小。
 *
 * 只做缩进诊断格式化，不导入完整 JSON tree。
 */
private const val JSON_LOG_EXTRA_CAPACITY = 256

/**
 * 只把完整 JSON 结构拆成阅读缩进；无法确认完整结构时，不猜测是否为 JSON。
 *
 * 先用小扫描器确认完整结构，再在字符串外写入阅读缩进换行，保留字符串 token 原样；
 * 无法确认完整结构时，去掉物理换行保证日志单行。
 */
internal fun formatNetworkBodyForLog(body: String): String {
    // The trimmed text is checked so that trailing whitespace cannot break the last-index rule in
    // hasCompleteJsonStructure, but the fallback strips line breaks from the untrimmed original.
    val trimmedBody = body.trim()
    if (
        !hasCompleteJsonStructure(trimmedBody)
    ) {
        return escapePhysicalLineBreaks(body)
    }

    val formatted = StringBuilder(trimmedBody.length + JSON_LOG_EXTRA_CAPACITY)
    var depth = 0
    var inString = false
    var escaped = false

    fun appendJsonLineBreak() {
        formatted.append('\n')
        repeat(depth * JSON_LOG_INDENT_SPACES) {
            formatted.append(' ')
        }
    }

    // Example: {"a":[1,2]} becomes the lines "{", "  "a": [", "    1,", "    2", "  ]", "}". Input
    // such as {} or [ ] prints as {} or [] because the empty-container checks skip both the depth
    // change and the line break.
    trimmedBody.forEachIndexed { index, char ->
        when {
            inString -> {
                formatted.append(char)
                when {
                    // An escaped character, such as the quote in \", is copied without closing the
                    // string.
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
            }

            char == '"' -> {
                inString = true
                formatted.append(char)
            }

            char == '\t' || char == '\n' || char == '\r' || char == ' ' -> Unit

            // 空对象或空数组内部不放多余换行，减少普通诊断日志的噪声。
            char == '{' || char == '[' -> {
                formatted.append(char)
                if (!trimmedBody.isEmptyJsonContainer(index, char)) {
                    depth++
                    appendJsonLineBreak()
                }
            }

            char == '}' || char == ']' -> {
                if (!trimmedBody.isClosingEmptyJsonContainer(index, char)) {
                    depth--
                    appendJsonLineBreak()
                }
                formatted.append(char)
            }

            char == ',' -> {
                formatted.append(char)
                appendJsonLineBreak()
            }

            char == ':' -> formatted.append(": ")
            else -> formatted.append(char)
        }
    }
    return formatted.toString()
}

/**
 * JSON 格式化日志只接受完整 JSON 结构。
 *
 * 这里的扫描器只识别括号配对和字符串，不导入 JSON tree；
 * 最外层容器必须在文本末尾闭合，字符串也必须闭合。
 */
private fun hasCompleteJsonStructure(text: String): Boolean {
    // Only text that starts with an opening bracket is considered; anything else, including an
    // empty string, goes to the single-line fallback.
    if (text.isEmpty() || (text.first() != '{' && text.first() != '[')) {
        return false
    }
    val stack = ArrayDeque<Char>()
    var inString = false
    var escaped = false
    text.forEachIndexed { index, char ->
        when {
            inString -> {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
            }
            char == '"' -> {
                inString = true
            }
            char == '{' || char == '[' -> {
                stack.addLast(char)
            }
            char == '}' || char == ']' -> {
                val expectedOpening = if (char == '}') '{' else '['
                // A mismatched or missing opener fails the check. So does the outermost container
                // closing before the last character, which rejects {}{} or {} x. Values are not
                // validated, so {abc} still passes.
                if (stack.removeLastOrNull() != expectedOpening || (stack.isEmpty() && index != text.lastIndex)) {
                    return false
                }
            }
        }
    }
    // An unterminated string or an unclosed bracket at the end also fails the check.
    return stack.isEmpty() && !inString
}

private fun String.isEmptyJsonContainer(openingIndex: Int, opening: Char): Boolean {
    val expectedClosing = if (opening == '{') '}' else ']'
    // Whitespace after the opener is skipped, so { } counts as empty. Reaching the end of the text
    // yields null, which never matches.
    val nextMeaningfulCharacter = nextNonWhitespaceCharacter(openingIndex + 1)
    return nextMeaningfulCharacter == expectedClosing
}

private fun String.isClosingEmptyJsonContainer(closingIndex: Int, closing: Char): Boolean {
    val expectedOpening = if (closing == '}') '{' else '['
    val previousMeaningfulCharacter = previousNonWhitespaceCharacter(closingIndex - 1)
    return previousMeaningfulCharacter == expectedOpening
}

private fun String.nextNonWhitespaceCharacter(startIndex: Int): Char? {
    for (index in startIndex until length) {
        if (!this[index].isWhitespace()) return this[index]
    }
    return null
}

private fun String.previousNonWhitespaceCharacter(startIndex: Int): Char? {
    for (index in startIndex downTo 0) {
        if (!this[index].isWhitespace()) return this[index]
    }
    return null
}

private fun escapePhysicalLineBreaks(text: String): String =
    text
        .replace("\r", "")
        .replace("\n", "")
