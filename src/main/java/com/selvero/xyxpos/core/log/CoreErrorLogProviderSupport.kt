/*
 * Answers provider-style requests for the error log. Both methods first make sure
 * CoreErrorLogStore is initialised with the caller's source, then resolve the log file. One
 * describes that file in a one-row cursor; the other opens it read-only.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException

object CoreErrorLogProviderSupport {
    private const val TAG = "CoreErrorLogProvider"

    fun queryErrorLog(
        context: Context,
        source: String,
        columns: Array<out String>
    ): MatrixCursor {
        val appContext = context.applicationContext
        CoreErrorLogStore.init(appContext, source)
        val logFile = CoreErrorLogStore.getErrorLogFile(appContext)
        return MatrixCursor(columns).apply {
            // The row holds source, name, size and last-modified time in that order; addRow throws
            // unless the columns array has exactly four names.
            addRow(arrayOf<Any?>(source, logFile.name, logFile.length(), logFile.lastModified()))
        }
    }

    @Throws(FileNotFoundException::class)
    fun openErrorLogFile(
        context: Context,
        source: String
    ): ParcelFileDescriptor {
        val appContext = context.applicationContext
        CoreErrorLogStore.init(appContext, source)
        val logFile = CoreErrorLogStore.getErrorLogFile(appContext)
        // getErrorLogFile tries to create a missing file, so this normally succeeds; if creation
        // failed, open throws FileNotFoundException.
        return ParcelFileDescriptor.open(
            logFile,
            ParcelFileDescriptor.MODE_READ_ONLY
        )
    }
}
