/*
 * Masks secrets and personal data in log text and exception output, unless a debug build has
 * switched redaction off. redact runs a fixed chain of regex replacements over a string, from
 * keyed fields such as headers and named fields down to bare long numbers and long tokens.
 * throwableSummary and sanitizedThrowableForExternalHandler both pass exception messages through
 * redact, and the summary also limits cause depth, stack frames and suppressed entries. Redaction
 * stays on until configureForBuild is called with a debug flag, and every call reads that volatile
 * flag.
 */
package com.selvero.xyxpos.core.log

import java.util.Collections
import java.util.IdentityHashMap

object CoreLogRedactor {
    private const val REDACTED = "<redacted>"
    private const val REDACTED_ID = "<redacted-id>"
    /**
     * These limits apply only in appendThrowable; depth counts cause and suppressed nesting
     * together.
     */
    private const val MAX_THROWABLE_CAUSE_DEPTH = 12
    private const val MAX_STACK_FRAMES = 160
    private const val MAX_SUPPRESSED_THROWABLES = 8

    // Debug builds pass values through unchanged.
    @Volatile
    private var redactionEnabled = true

    /**
     * Group 1 keeps the header name and colon, and the rest of the line is replaced; (?m) makes ^
     * and $ match per line, so multi-line header dumps are covered.
     */
    private val SENSITIVE_HEADER_REGEX = Regex(
        pattern = "(?im)^(\\s*(?:authorization|proxy-authorization|cookie|set-cookie|x-api-key|api-key)\\s*:\\s*).*$",
    )

    private val AUTHORIZATION_SCHEME_REGEX = Regex(
        pattern = "(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/=-]+",
    )

    private val JWT_REGEX = Regex(
        pattern = "\\b[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b",
    )

    /**
     * Group 1 is an optionally quoted key plus its : or = separator. The value is either a quoted
     * string with escapes or a bare run up to a newline, comma, semicolon, ampersand, brace or
     * bracket. For example, this pass turns password=abc&x=1 into password="<redacted>"&x=1.
     */
    private val SENSITIVE_FIELD_REGEX = Regex(
        pattern = buildString {
            append("(?i)")
            append("((?:[\"']?)")
            append("(?:")
            append("password|passwd|pwd|old[_-]?password|new[_-]?password|confirm[_-]?password|short[_-]?password|")
            append("login[_-]?password|pay[_-]?password|trade[_-]?password|pin|token|access[_-]?token|")
            append("refresh[_-]?token|authorization|cookie|session[_-]?id|secret|api[_-]?key|sdk[_-]?key|mobile|")
            append("phone|phone[_-]?number|telephone|tel|email|id[_-]?card|identity[_-]?card|")
            append("credential[_-]?no|bank[_-]?card[_-]?no|card[_-]?number|cvv|auth[_-]?code|qr(?:is)?[_-]?(?:code|payload)?|")
            append("bar[_-]?code|pay[_-]?code|open[_-]?id|payment[_-]?payload|checkout[_-]?url|")
            append("member[_-]?(?:id|code|text|name)?|vip[_-]?(?:id|code|password)?|customer[_-]?(?:id|name)?|")
            append("user[_-]?id|employee[_-]?id|staff[_-]?id|device[_-]?(?:id|sn|serial)|serial[_-]?(?:no|number)|sn")
            append(")")
            append("(?:[\"']?)\\s*[:=]\\s*)")
            append("(?:\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|[^\\r\\n,;&}\\]]+)")
        },
    )

    /**
     * Masks the value of every query parameter after ? or &, whatever its key, so ?page=2&q=x
     * becomes ?page=<redacted>&q=<redacted>.
     */
    private val URL_QUERY_VALUE_REGEX = Regex("([?&][^=&#\\s]+)=([^&#\\s]*)")

    /**
     * A plain "code" field is masked only when the payload names one of these operations, so code
     * fields in other payloads survive.
     */
    private val MEMBER_AUTH_OPERATION_REGEX = Regex(
        "(?i)[\"']operation[\"']\\s*:\\s*[\"'](?:DYNAMIC_CODE|VERIFY_EMAIL|SET_EMAIL)[\"']",
    )

    private val MEMBER_AUTH_CODE_REGEX = Regex(
        "(?i)([\"']code[\"']\\s*:\\s*)(?:\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|[^\\r\\n,;}\\]]+)",
    )

    private val EMAIL_REGEX = Regex(
        "(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b",
    )

    private val UUID_REGEX = Regex(
        "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\b",
    )

    /**
     * Matches 10 to 19 digits with an optional leading + and single spaces or hyphens between
     * digits, not touching letters or digits: 1234567890 matches, 123456789 does not.
     */
    private val LONG_NUMBER_REGEX = Regex("(?<![A-Za-z0-9])\\+?\\d(?:[ -]?\\d){9,18}(?![A-Za-z0-9])")

    private val HIGH_ENTROPY_VALUE_REGEX = Regex("(?<![A-Za-z0-9])[A-Za-z0-9_-]{32,}(?![A-Za-z0-9])")

    internal fun configureForBuild(isDebug: Boolean) {
        redactionEnabled = !isDebug
    }

    internal val originalValuesAllowed: Boolean
        get() = !redactionEnabled

    @JvmStatic
    fun redact(value: String): String {
        if (value.isEmpty()) return value
        if (!redactionEnabled) return value

        // Checked on the input before any replacement runs.
        val memberAuthSensitive = MEMBER_AUTH_OPERATION_REGEX.containsMatchIn(value)

        // Each pass sees the previous pass's output; the broad number and 32-character-plus token
        // patterns run last to catch values that no keyed pattern covered.
        return value
            .replace(SENSITIVE_HEADER_REGEX) { match -> match.groupValues[1] + REDACTED }
            .replace(AUTHORIZATION_SCHEME_REGEX) { match -> match.groupValues[1] + " " + REDACTED }
            .replace(JWT_REGEX, REDACTED)
            .replace(SENSITIVE_FIELD_REGEX) { match ->
                match.groupValues[1] + "\"" + REDACTED + "\""
            }
            .let { if (memberAuthSensitive) it.replace(MEMBER_AUTH_CODE_REGEX) { m -> m.groupValues[1] + "\"" + REDACTED + "\"" } else it }
            .replace(URL_QUERY_VALUE_REGEX) { match -> match.groupValues[1] + "=" + REDACTED }
            .replace(EMAIL_REGEX, REDACTED)
            .replace(UUID_REGEX, REDACTED_ID)
            .replace(LONG_NUMBER_REGEX, REDACTED_ID)
            .replace(HIGH_ENTROPY_VALUE_REGEX, REDACTED)
    }

    @JvmStatic
    fun throwableSummary(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        // Debug builds get the full, unredacted trace; otherwise an identity-based set records
        // visited throwables so that cycles through cause or suppressed links end the walk.
        if (originalValuesAllowed) {
            return throwable.stackTraceToString()
        }
        return buildString {
            appendThrowable(
                builder = this,
                target = throwable,
                prefix = "",
                visited = Collections.newSetFromMap(IdentityHashMap()),
                depth = 0,
            )
        }
    }

    @JvmStatic
    fun sanitizedThrowableForExternalHandler(throwable: Throwable): Throwable {
        val summary = redact(throwable.message.orEmpty())
        val sanitized = RuntimeException(
            if (summary.isBlank()) {
                throwable.javaClass.name
            } else {
                "${throwable.javaClass.name}: $summary"
            },
        )
        sanitized.stackTrace = throwable.stackTrace
        return sanitized
    }

    /**
     * Writes one throwable in a layout like stackTraceToString, then recurses into up to eight
     * suppressed entries and then the cause, each one level deeper. Identity comparison means
     * distinct but equal throwables are still printed.
     */
    private fun appendThrowable(
        builder: StringBuilder,
        target: Throwable,
        prefix: String,
        visited: MutableSet<Throwable>,
        depth: Int,
    ) {
        // Checked before visited.add, so a throwable cut off here is not marked visited.
        if (depth >= MAX_THROWABLE_CAUSE_DEPTH) {
            builder.append(prefix).append("<cause depth truncated>").append('\n')
            return
        }
        if (!visited.add(target)) {
            builder.append(prefix).append("<circular throwable>").append('\n')
            return
        }

        builder.append(prefix)
            .append(target.javaClass.name)
        val summary = redact(target.message.orEmpty())
        if (summary.isNotBlank()) {
            builder.append(": ").append(summary)
        }
        builder.append('\n')

        target.stackTrace.take(MAX_STACK_FRAMES).forEach { frame ->
            builder.append("\tat ").append(frame).append('\n')
        }
        // The marker is written only when frames were actually dropped.
        if (target.stackTrace.size > MAX_STACK_FRAMES) {
            builder.append("\t... stack truncated ...\n")
        }

        target.suppressed
            .take(MAX_SUPPRESSED_THROWABLES)
            .forEach { suppressed ->
                appendThrowable(
                    builder = builder,
                    target = suppressed,
                    prefix = "Suppressed: ",
                    visited = visited,
                    depth = depth + 1,
                )
            }

        val cause = target.cause
        if (cause != null && cause !== target) {
            appendThrowable(
                builder = builder,
                target = cause,
                prefix = "Caused by: ",
                visited = visited,
                depth = depth + 1,
            )
        }
    }
}
