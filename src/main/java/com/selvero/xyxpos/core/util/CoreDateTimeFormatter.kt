/*
 * Formats and parses Dates through SimpleDateFormat instances cached per thread and keyed by
 * pattern, locale text, time zone id and leniency. Every public call gets its instance from
 * formatter(), which returns a cached one or builds and stores a new one. Calls that pass no time
 * zone use CoreTimeManager.currentShopTimeZone(). The parse helpers return null for blank text and
 * otherwise try patterns in list order, returning the first Date. parseUtcDateTimeOrNull first
 * rewrites ISO-like text to fit one of two fixed UTC patterns, then parses strictly.
 */
package com.selvero.xyxpos.core.util

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

object CoreDateTimeFormatter {
    /**
     * Cap on each thread's cache; because the map is access-ordered, the entry dropped is the one
     * least recently read or stored.
     */
    private const val MAX_FORMATTERS_PER_THREAD = 32

    // Per-thread LRU cache (access-ordered) of formatters, since SimpleDateFormat is not thread-safe
    private val formatterCache = object : ThreadLocal<LinkedHashMap<FormatterKey, SimpleDateFormat>>() {
        override fun initialValue(): LinkedHashMap<FormatterKey, SimpleDateFormat> {
            // The third argument true makes iteration follow access order, so a get() also counts
            // as a use.
            return object : LinkedHashMap<FormatterKey, SimpleDateFormat>(0, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<FormatterKey, SimpleDateFormat>?): Boolean {
                    // Checked after each put, so when a 33rd formatter is stored the eldest is
                    // removed and 32 remain.
                    return size > MAX_FORMATTERS_PER_THREAD
                }
            }
        }
    }

    private val UTC_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")
    private val UTC_DATE_TIME_PATTERNS: List<String> = listOf(
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss"
    )

    @JvmStatic
    @JvmOverloads
    fun format(
        date: Date,
        pattern: String,
        locale: Locale = Locale.getDefault(),
        lenient: Boolean = true
    ): String {
        return formatter(pattern, locale, lenient).format(date)
    }

    @JvmStatic
    @JvmOverloads
    fun formatInTimeZone(
        date: Date,
        pattern: String,
        timeZone: TimeZone,
        locale: Locale = Locale.getDefault(),
        lenient: Boolean = true
    ): String {
        return formatter(
            pattern = pattern,
            locale = locale,
            lenient = lenient,
            timeZone = timeZone
        ).format(date)
    }

    @JvmStatic
    @JvmOverloads
    fun parseFirstOrNull(
        value: String,
        patterns: List<String>,
        locale: Locale = Locale.getDefault(),
        lenient: Boolean = true,
        requireFullMatch: Boolean = false
    ): Date? {
        if (value.isBlank()) {
            return null
        }
        for (pattern in patterns) {
            val position = ParsePosition(0)
            // A failed parse returns null rather than throwing; the position index then stays 0.
            val parsed = formatter(pattern, locale, lenient).parse(value, position)
            // Without requireFullMatch, trailing text is ignored; for example, "10:30x" parsed
            // with "HH:mm" stops at index 5 of length 6, so it only succeeds when a full match is
            // not required.
            if (requireFullMatch && position.index != value.length) {
                continue
            }
            if (parsed != null) {
                return parsed
            }
        }
        return null
    }

    @JvmStatic
    @JvmOverloads
    fun parseFirstOrNullInTimeZone(
        value: String,
        patterns: List<String>,
        timeZone: TimeZone,
        locale: Locale = Locale.getDefault(),
        lenient: Boolean = true,
        requireFullMatch: Boolean = false
    ): Date? {
        if (value.isBlank()) {
            return null
        }
        for (pattern in patterns) {
            val position = ParsePosition(0)
            val parsed = formatter(
                pattern = pattern,
                locale = locale,
                lenient = lenient,
                timeZone = timeZone
            ).parse(value, position)
            if (requireFullMatch && position.index != value.length) {
                continue
            }
            if (parsed != null) {
                return parsed
            }
        }
        return null
    }

    @JvmStatic
    @JvmOverloads
    fun parseUtcDateTimeOrNull(
        value: String,
        locale: Locale = Locale.US
    ): Date? {
        // Trimming comes first so that a trailing Z is at the end when it is stripped.
        val normalizedValue = normalizeUtcDateTimeText(value.trim())
        if (normalizedValue.isBlank()) {
            return null
        }
        return parseFirstOrNullInTimeZone(
            value = normalizedValue,
            patterns = UTC_DATE_TIME_PATTERNS,
            timeZone = UTC_TIME_ZONE,
            locale = locale,
            lenient = false,
            requireFullMatch = true
        )
    }

    @JvmStatic
    @JvmOverloads
    fun parseOrNull(
        value: String,
        pattern: String,
        locale: Locale = Locale.getDefault(),
        lenient: Boolean = true,
        requireFullMatch: Boolean = false
    ): Date? {
        if (value.isBlank()) {
            return null
        }
        val position = ParsePosition(0)
        val parsed = formatter(pattern, locale, lenient).parse(value, position)
        if (parsed == null) {
            return null
        }
        if (requireFullMatch && position.index != value.length) {
            return null
        }
        return parsed
    }

    private fun formatter(
        pattern: String,
        locale: Locale,
        lenient: Boolean,
        timeZone: TimeZone = CoreTimeManager.currentShopTimeZone()
    ): SimpleDateFormat {
        val key = FormatterKey(
            pattern = pattern,
            localeKey = locale.toString(),
            timeZoneId = timeZone.id,
            lenient = lenient
        )
        requireNotNull(formatterCache.get()).let { cache ->
            return cache[key] ?: SimpleDateFormat(pattern, locale).apply {
                this.timeZone = timeZone
                isLenient = lenient
            }.also { cache[key] = it }
        }
    }

    private fun normalizeUtcDateTimeText(value: String): String {
        val normalized = value.replace('T', ' ')
        val dotIndex = normalized.indexOf('.')
        if (dotIndex < 0) {
            // Without a fraction, only a trailing Z is removed; any other suffix stays and fails
            // the full-match parse.
            return normalized.removeSuffix("Z")
        }
        // The fraction is cut or padded to exactly three digits, and whatever follows the digits
        // (Z or an offset) is dropped: ".1234567Z" becomes ".123" and ".5" becomes ".500".
        val fractionText = normalized
            .substring(dotIndex + 1)
            .takeWhile(Char::isDigit)
            .take(3)
            .padEnd(3, '0')
        return normalized.substring(0, dotIndex) + "." + fractionText
    }

    /**
     * Data-class equality over all four fields lets this serve as the cache key.
     */
    private data class FormatterKey(
        val pattern: String,
        val localeKey: String,
        val timeZoneId: String,
        val lenient: Boolean
    )
}
