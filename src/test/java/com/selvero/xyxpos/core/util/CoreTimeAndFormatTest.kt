/*
 * Checks CoreTimeManager's conversions between UTC text, storage text and epoch millis under a
 * shop time zone, CoreFileSizeFormatter's units and truncation, and how CoreRevisionChangeJournal
 * merges change sets by revision. The shop zone is process-wide, so @After resets it to null
 * before the next test.
 */
package com.selvero.xyxpos.core.util

import android.app.Application
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Time manager, formatters, revision journal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreTimeAndFormatTest {
    @After
    fun resetZone() = CoreTimeManager.updateShopTimeZoneId(null)

    @Test
    fun utcValuesShowInShopZoneAndUnknownZoneFallsBackToUtc() {
        CoreTimeManager.updateShopTimeZoneId("Asia/Shanghai")
        // Shanghai is UTC+8, so 03:04:05Z shows as 11:04:05, and the fractional seconds are
        // dropped from the output.
        assertEquals("2024-01-02 11:04:05", CoreTimeManager.utcDateTimeToShop("2024-01-02T03:04:05.6789Z"))
        // Unparseable input comes back unchanged rather than empty or null.
        assertEquals("not a date", CoreTimeManager.utcDateTimeToShop("not a date"))
        CoreTimeManager.updateShopTimeZoneId("Mars/Base")
        assertEquals("UTC", CoreTimeManager.currentShopTimeZoneId())
        // 60,000 ms is one minute past the epoch, shown in the UTC fallback zone.
        assertEquals("1970-01-01 00:01:00", CoreTimeManager.formatShopDateTime(60_000L))
    }

    @Test
    fun dayFirstValueIsNotReadAsYearFirst() {
        // Parsed leniently, "02/01/2024" matched yyyy/MM/dd as year 2, day 2024.
        assertEquals("2024-01-02 03:04:05", CoreTimeManager.utcDateTimeToStorage("02/01/2024 03:04:05"))
        // 1,704,164,640,000 ms is 2024-01-02T03:04:00Z, so storage text without seconds is read as
        // UTC while no shop zone is set.
        assertEquals(1_704_164_640_000L, CoreTimeManager.parseStorageDateTimeMillis("2024-01-02 03:04"))
    }

    @Test
    fun utcParseNeedsWholeValidValue() {
        // The surrounding spaces are trimmed, a value without Z is still read as UTC, and ".1"
        // adds 100 ms.
        assertEquals(1_704_164_645_100L, CoreTimeManager.parseUtcDateTimeMillis(" 2024-01-02T03:04:05.1 "))
        assertEquals(1_704_164_645_000L, CoreTimeManager.parseUtcDateTimeMillis("2024-01-02T03:04:05Z"))
        assertNull(CoreTimeManager.parseUtcDateTimeMillis("2024-01-02 03:04:05 trailing"))
        // February 30 is rejected instead of rolling over into March.
        assertNull(CoreDateTimeFormatter.parseUtcDateTimeOrNull("2024-02-30 03:04:05", Locale.US))
    }

    @Test
    fun fileSizesUseBinaryUnitsAndTruncate() {
        assertEquals("1023 B", CoreFileSizeFormatter.format(1023))
        assertEquals("1.5 KB", CoreFileSizeFormatter.format(1536))
        // 2 MiB minus one byte is 1.9999… MB, and truncation gives 1.99, not 2.00.
        assertEquals("1.99 MB", CoreFileSizeFormatter.format(2L * 1024 * 1024 - 1))
        assertEquals("5.0 GB", CoreFileSizeFormatter.format(5L * 1024 * 1024 * 1024))
    }

    @Test
    fun journalJoinsConsecutiveRevisionsOnly() {
        val journal = CoreRevisionChangeJournal<String>()
        journal.record(1, "shop", listOf(1L, 2L))
        journal.record(2, "shop", listOf(3L))
        journal.record(4, "shop", listOf(4L))
        assertEquals(setOf(1L, 2L, 3L), journal.changesSince("shop", 0, 2))
        // Revision 3 was never recorded, so the range 2 to 4 has a gap and yields null rather than
        // a partial set.
        assertNull(journal.changesSince("shop", 2, 4))
        assertNull(journal.changesSince("other", 0, 2))
        journal.record(5, "shop", null)
        // The null change list recorded for revision 5 makes the range 4 to 5 unknown.
        assertNull(journal.changesSince("shop", 4, 5))
        journal.record(1, "shop", listOf(9L))
        // Recording revision 1 again replaces its earlier set, so the range 0 to 1 now returns
        // only 9.
        assertEquals(setOf(9L), journal.changesSince("shop", 0, 1))
    }
}
