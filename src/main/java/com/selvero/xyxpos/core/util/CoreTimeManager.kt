package com.selvero.xyxpos.core.util

import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Date-time formatting helpers for the project.
 *
 * Display-level business date-times use the shop's configured IANA timezone. UTC is reserved
 * for storage/synchronization paths and for input/output without offsets already stored in UTC
 * format on disk.
 */
object CoreTimeManager {
    /** Unified date-only format used across the project. */
    const val DATE_PATTERN: String = "yyyy-MM-dd"

    /** Unified date-time format used across the project. */
    const val DATE_TIME_PATTERN: String = "yyyy-MM-dd HH:mm:ss"

    const val UTC_TIME_ZONE_ID: String = "UTC"

    private val utcTimeZone = TimeZone.getTimeZone(UTC_TIME_ZONE_ID)
    /**
     * Snapshot taken once so unknown IDs fall back to UTC instead of TimeZone.getTimeZone silently
     * yielding GMT.
     */
    private val availableTimeZoneIds: Set<String> = TimeZone.getAvailableIDs().toSet()
    /**
     * Starts as UTC until updateShopTimeZoneId is called.
     */
    private val _shopTimeZoneIdState = MutableStateFlow(UTC_TIME_ZONE_ID)

    /**
     * The single source of truth for shop time zone ID.
     */
    val shopTimeZoneIdState: StateFlow<String> = _shopTimeZoneIdState.asStateFlow()

    /**
     * Date-time patterns tried in order when parsing stored values.
     */
    private val DATE_TIME_PATTERNS = listOf(
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss.SSS",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "dd/MM/yyyy HH:mm:ss.SSS",
        "dd/MM/yyyy HH:mm:ss",
        "dd/MM/yyyy HH:mm"
    )

    /** Updates the current shop timezone for display-oriented APIs. */
    @JvmStatic
    fun updateShopTimeZoneId(shopTimeZoneId: String?) {
        // Blank, null or unrecognized IDs are stored as UTC, so the state always holds a usable
        // ID.
        _shopTimeZoneIdState.value = resolveTimeZoneId(shopTimeZoneId)
    }

    /** Returns the current shop timezone ID, defaulting to UTC when unset. */
    @JvmStatic
    fun currentShopTimeZoneId(): String = _shopTimeZoneIdState.value

    /** Returns the timezone used for display-oriented date-time rendering. */
    @JvmStatic
    fun currentShopTimeZone(): TimeZone = TimeZone.getTimeZone(currentShopTimeZoneId())

    /** Resolves one IANA timezone ID with UTC as the fallback. */
    @JvmStatic
    fun resolveShopTimeZone(shopTimeZoneId: String?): TimeZone =
        TimeZone.getTimeZone(resolveTimeZoneId(shopTimeZoneId))

    /** Returns the timezone used for persisted system timestamps. */
    @JvmStatic
    fun utcTimeZone(): TimeZone = utcTimeZone

    /** Returns the current date-time string in the current shop timezone. */
    @JvmStatic
    fun currentShopDateTime(): String = formatShopDateTime(System.currentTimeMillis())

    /** Returns the current date-time string in UTC. */
    @JvmStatic
    fun currentUtcDateTime(): String = formatUtcDateTime(System.currentTimeMillis())

    /** Returns the current storage timestamp in the unified UTC format. */
    @JvmStatic
    fun currentStorageDateTime(): String = currentUtcDateTime()

    /** Converts a UTC epoch millisecond timestamp into a display date string in the current shop timezone. */
    @JvmStatic
    @JvmOverloads
    fun formatShopDateTime(
        timeMillis: Long,
        pattern: String = DATE_TIME_PATTERN,
        locale: Locale = Locale.US
    ): String = CoreDateTimeFormatter.formatInTimeZone(Date(timeMillis), pattern, currentShopTimeZone(), locale, false)

    /** Converts a UTC epoch millisecond timestamp into a UTC string. */
    @JvmStatic
    @JvmOverloads
    fun formatUtcDateTime(
        timeMillis: Long,
        pattern: String = DATE_TIME_PATTERN,
        locale: Locale = Locale.US
    ): String = CoreDateTimeFormatter.formatInTimeZone(Date(timeMillis), pattern, utcTimeZone, locale, false)

    /** Parses a UTC string in the unified format and returns epoch millis, or null when invalid. */
    @JvmStatic
    fun parseUtcDateTimeMillis(value: String?): Long? {
        // This only trims before handing off; unlike parseStorageDateTimeMillis it does not
        // rewrite 'T' or trim fractions.
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return null
        return CoreDateTimeFormatter.parseUtcDateTimeOrNull(text, Locale.US)?.time
    }

    @JvmStatic
    fun parseStorageDateTimeMillis(value: String?): Long? =
        parseDateTime(value, utcTimeZone)?.time

    @JvmStatic
    fun formatStorageDateTime(timeMillis: Long): String = formatUtcDateTime(timeMillis)

    /** Normalizes a UTC date-time string to the unified storage format. */
    @JvmStatic
    fun utcDateTimeToStorage(value: String?): String? {
        // Parsing and formatting in the same zone rewrites any accepted pattern into
        // DATE_TIME_PATTERN, dropping milliseconds.
        return convertDateTime(value, utcTimeZone, utcTimeZone)
    }

    /** Converts a UTC system timestamp into a shop-local display string. */
    @JvmStatic
    fun utcDateTimeToShop(value: String?): String? {
        return convertDateTime(value, utcTimeZone, currentShopTimeZone())
    }

    @JvmStatic
    fun storageDateTimeToShop(value: String?): String? = utcDateTimeToShop(value)

    internal fun resolveTimeZoneId(shopTimeZoneId: String?): String =
        normalizeIanaTimeZoneId(shopTimeZoneId) ?: UTC_TIME_ZONE_ID

    private fun normalizeIanaTimeZoneId(value: String?): String? =
        value?.trim()?.takeIf { it.isNotBlank() && it in availableTimeZoneIds }

    /**
     * The text carries no offset, so sourceTimeZone decides which instant it denotes.
     */
    private fun parseDateTime(value: String?, sourceTimeZone: TimeZone): Date? {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return null
        // Normalizing first lets ISO-style and long-fraction values match the ".SSS" patterns.
        val normalizedNoOffset = text.normalizeNoOffsetDateTimeText()
        return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
            value = normalizedNoOffset,
            patterns = DATE_TIME_PATTERNS,
            timeZone = sourceTimeZone,
            locale = Locale.US,
            lenient = false
        )
    }

    private fun convertDateTime(value: String?, sourceTimeZone: TimeZone, targetTimeZone: TimeZone): String? {
        val text = value?.trim().orEmpty()
        // Null or blank input is returned as given, not as null.
        if (text.isBlank()) return value
        // When no pattern matches, the original value is returned, so callers cannot tell a failed
        // conversion from a converted one.
        return parseDateTime(text, sourceTimeZone)?.let {
            CoreDateTimeFormatter.formatInTimeZone(
                it,
                DATE_TIME_PATTERN,
                targetTimeZone,
                Locale.US,
                false
            )
        } ?: value
    }

    private fun String.normalizeNoOffsetDateTimeText(): String {
        // Every 'T' becomes a space, which turns ISO "yyyy-MM-ddTHH:mm:ss" into the
        // space-separated form.
        val text = this.replace('T', ' ')
        // Fractions are cut or padded to three digits and anything after them is dropped, e.g.
        // ".1234567Z" becomes ".123" and ".5" becomes ".500".
        val dotIndex = text.indexOf('.')
        if (dotIndex < 0) return text
        val fractionText = text.substring(dotIndex + 1)
            .takeWhile { it.isDigit() }
            .take(3)
            .padEnd(3, '0')
        return text.substring(0, dotIndex) + "." + fractionText
    }
}
