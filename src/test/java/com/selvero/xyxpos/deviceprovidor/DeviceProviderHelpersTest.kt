/*
 * Runs the DMS provider helpers against fake suite apps. Each test registers SuiteAppProvider
 * instances under the contract's authorities, fills their rows, and then calls a helper with the
 * application context, so the helper's queries, inserts and file opens reach those instances
 * through the content resolver. The provider answers by the URI's last path segment only, so the
 * authority a row is stored under decides only which app it seems to come from.
 */
package com.selvero.xyxpos.deviceprovidor

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stands in for another app of the suite: answers each DMS path with the rows set up below. */
class SuiteAppProvider : ContentProvider() {
    /**
     * Raw peripheral rows. Each must hold exactly as many values as PeripheralColumns.ALL has
     * columns, or MatrixCursor.addRow throws.
     */
    val peripherals = mutableListOf<Array<Any?>>()
    /**
     * Holds the targetId of every insert on the print path, in arrival order, so a test can tell
     * which app took a print.
     */
    val printed = mutableListOf<String>()
    /**
     * Null makes the error_log query return no cursor at all. Any other value, even empty, gives
     * one row whose size is the text's length, and openFile serves the same text.
     */
    var errorLog: String? = null
    var registration: Array<Any?>? = null
    var catering: Array<Any?>? = null

    override fun onCreate() = true

    /**
     * Dispatch ignores projection, selection and sort, and an unknown segment yields a null cursor
     * rather than an empty one.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
        when (uri.lastPathSegment) {
            "peripherals" -> MatrixCursor(DmsProviderContract.PeripheralColumns.ALL).apply { peripherals.forEach(::addRow) }
            "error_log" -> errorLog?.let { text ->
                MatrixCursor(DmsProviderContract.ErrorLogColumns.ALL).apply { addRow(arrayOf("pos app", "error.txt", text.length.toLong(), 1L)) }
            }
            "device_registration" -> MatrixCursor(arrayOf("id", "sn")).apply { registration?.let(::addRow) }
            "catering_connection" -> MatrixCursor(arrayOf("cateringLink")).apply { catering?.let(::addRow) }
            else -> null
        }

    /**
     * Any print insert is accepted by handing the URI back, while other paths get null; a null
     * ContentValues throws at the !!.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri.lastPathSegment != "print") return null
        printed += values!!.getAsString("targetId")
        return uri
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Rewrites a cache file named after the authority on every open, so the descriptor always
        // carries the current errorLog, or an empty text when it is null; the mode argument is
        // ignored.
        val file = File(context!!.cacheDir, "${uri.authority}.log").apply { writeText(errorLog.orEmpty()) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceProviderHelpersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each call creates a fresh provider registered under the given authority, and the returned
     * instance is the one the resolver reaches, so tests set rows on it directly.
     */
    private fun provider(authority: String) =
        Robolectric.buildContentProvider(SuiteAppProvider::class.java).create(authority).get()

    /**
     * Eleven values in PeripheralColumns.ALL order; only targetId, the device type and the
     * connection type vary between rows.
     */
    private fun printer(targetId: String, type: String = "DEVICE_PRINT_RECEIPT", connection: String = "BOGUS") =
        arrayOf<Any?>("app", targetId, type, "DEVICE_CONNECTED", connection, "M1", "Front", "id", "1", "", "")

    @Test
    fun printersAreMergedAcrossAppsAndPrintGoesToTheFirstThatAccepts() {
        val main = provider(DmsProviderContract.APP_AUTHORITY)
        val pos = provider(DmsProviderContract.PUSH_POS_AUTHORITY)
        main.peripherals += printer("ordersystem:printer:1")
        // An unknown device type drops only its own row; an unknown connection type is kept.
        main.peripherals += printer("bad", type = "device_scale")
        pos.peripherals += printer("ordersystem:printer:1")
        pos.peripherals += printer("pos:printer:2")

        // Main gives printer:1 and the scale row, and pos gives printer:1 again and printer:2. The
        // expected list drops the scale row and keeps one printer:1, leaving two ids in first-seen
        // order.
        val ids = PrinterProviderHelper.getAllPrinters(app).map { it.targetId }
        assertEquals(listOf("ordersystem:printer:1", "pos:printer:2"), ids)

        // Main is consulted first and its insert accepts any print, so a job for a printer only
        // pos listed still lands in main.printed.
        assertTrue(PrinterProviderHelper.print(app, "pos:printer:2"))
        assertEquals(listOf("pos:printer:2"), main.printed)
        assertTrue(pos.printed.isEmpty())
        assertFalse(PrinterProviderHelper.print(app, ""))
    }

    @Test
    fun errorLogsAreCopiedFromAppsThatHaveOne() {
        provider(DmsProviderContract.APP_AUTHORITY).errorLog = "crash at 12:00"
        provider(DmsProviderContract.PUSH_KDS_AUTHORITY).errorLog = ""

        // The KDS row reports size 0, so no file is expected for it; the main app's row gives one
        // file named from "pos app" and "error.txt".
        val files = ExternalErrorLogHelper.copyExternalErrorLogs(app)

        assertEquals(listOf("pos_app-error.txt"), files.map { it.name })
        assertEquals("crash at 12:00", files.single().readText())
    }

    @Test
    fun registrationIsReadOnlyForThisDeviceAndCateringLinkIsStrict() {
        val main = provider(DmsProviderContract.APP_AUTHORITY)
        main.registration = arrayOf(" 42 ", "SN-1")
        // The padded id and upper-case serial show the expected result: the id is trimmed and
        // serials match regardless of case. A different serial gets an empty string, not null.
        assertEquals("42", DeviceRegistrationProviderHelper.getAssignedDeviceId(app, "sn-1"))
        assertEquals("", DeviceRegistrationProviderHelper.getAssignedDeviceId(app, "SN-2"))

        // With no row the result is null, "1" gives true, and an unrecognised value such as "yes"
        // also gives null rather than false.
        assertNull(CateringConnectionProviderHelper.getConnected(app))
        main.catering = arrayOf("1")
        assertEquals(true, CateringConnectionProviderHelper.getConnected(app))
        main.catering = arrayOf("yes")
        assertNull(CateringConnectionProviderHelper.getConnected(app))
    }
}
