/*
 * Checks what CoreLogger and CoreErrorLogStore write: info lines in files under "xlog", errors and
 * uncaught crashes in "error.txt", and network text in logcat chunks, all with secrets redacted.
 * Both are initialised before every test, but they keep the context from their first init, so
 * files are found through the store's own context, read by reflection. Info lines are polled for,
 * while the crash log is read straight after the call returns.
 */
package com.selvero.xyxpos.core.log

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Log files with redaction, crash log, network log chunks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreLoggingTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun initLogging() {
        // Non-debug mode, the mode whose output these tests check.
        CoreLogger.init(context, isDebug = false)
        // The source name passed here appears as "[test-source]" on each crash-log line.
        CoreErrorLogStore.init(context, "test-source")
    }

    /**
     * The logger and the error store keep the context of their first init for the whole process,
     * while Robolectric gives each test its own files dir: read the dirs they actually use.
     */
    private fun loggedFilesDir(): File {
        // Reads the store's private static appContext; renaming that field breaks this helper.
        val field = CoreErrorLogStore::class.java.getDeclaredField("appContext").apply { isAccessible = true }
        return (field.get(null) as Context).filesDir
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, re-listing the files each round, since the info
     * line may only reach a file some time after the call.
     */
    private fun waitForText(file: () -> List<File>, marker: String): String {
        repeat(100) {
            val text = file().joinToString("\n") { it.readText() }
            if (text.contains(marker)) return text
            Thread.sleep(50)
        }
        throw AssertionError("no log line with $marker")
    }

    @Test
    fun infoLineIsWrittenToLogFileRedacted() {
        // Both the password value and the bearer token must be redacted before the line reaches
        // the file.
        CoreLogger.i("Checkout", "marker-1 login password=hunter2 Authorization: Bearer abcdefgh12345")
        val text = waitForText({ File(loggedFilesDir(), "xlog").listFiles().orEmpty().toList() }, "marker-1")
        assertTrue(text.contains("I/Checkout: marker-1"))
        assertFalse(text.contains("hunter2"))
        assertFalse(text.contains("abcdefgh12345"))
    }

    @Test
    fun errorAndItsThrowableGoToCrashLogRedacted() {
        val error = IllegalStateException("token=abc123", IllegalArgumentException("inner"))
        val repeated = RuntimeException("repeated")
        // The same throwable suppressed twice; the second time it is printed as a circular marker.
        error.addSuppressed(repeated)
        error.addSuppressed(repeated)
        CoreLogger.e("Pay", "marker-2 phone=13800138000", error)
        // Read without polling, so the error entry is already in the file when CoreLogger.e
        // returns.
        val text = File(loggedFilesDir(), "error.txt").readText()
        assertTrue(text.contains("[test-source] [Pay] marker-2"))
        assertTrue(text.contains("java.lang.IllegalStateException"))
        // The marker for a repeated throwable ends its line, so the cause starts its own.
        assertTrue(text.contains("Suppressed: <circular throwable>\nCaused by: java.lang.IllegalArgumentException: inner"))
        assertFalse(text.contains("13800138000"))
        assertFalse(text.contains("abc123"))
    }

    @Test
    fun uncaughtCrashIsLoggedThenPassedOnSanitized() {
        // With no earlier handler the store ends the process; a recorder stands in for the
        // platform's handler so the test JVM survives.
        val passedOn = mutableListOf<Throwable>()
        // Puts a recorder in the store's private previousHandler field, the handler it passes
        // crashes on to.
        CoreErrorLogStore::class.java.getDeclaredField("previousHandler").apply { isAccessible = true }
            .set(null, Thread.UncaughtExceptionHandler { _, error -> passedOn += error })
        val crash = IllegalStateException("marker-3 password=hunter2", RuntimeException("cause token=abc"))
        // Calls the default handler the store installed directly, on the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        val text = File(loggedFilesDir(), "error.txt").readText()
        assertTrue(text.contains("[UncaughtException] thread=${Thread.currentThread().name}, message=marker-3"))
        assertTrue(text.contains("Caused by: java.lang.RuntimeException"))
        assertFalse(text.contains("hunter2"))
        val sanitized = passedOn.single()
        // The throwable passed on is a sanitized copy: it has no cause, and its message has no
        // password.
        assertEquals(null, sanitized.cause)
        assertFalse(sanitized.message!!.contains("hunter2"))
    }

    @Test
    fun crashLogOverOneMebibyteStartsAfresh() {
        val errorFile = File(loggedFilesDir(), "error.txt")
        // 1,200,000 characters, more than 1 MiB.
        errorFile.writeText("old ".repeat(300_000))
        CoreLogger.e("Pay", "marker-4")
        val text = errorFile.readText()
        // The old content is gone, leaving only the new entry.
        assertTrue(text.length < 1_000)
        assertTrue(text.contains("[Pay] marker-4"))
        assertFalse(text.contains("old old"))
    }

    @Test
    fun networkLogIsSplitIntoChunksThatAllCarryTheUrl() {
        ShadowLog.clear()
        // 1300 × 5 + 12 = 6512 characters, which the logger splits into three chunks.
        val body = "word ".repeat(1300) + "token=abc123"
        CoreLogger.network("NetChunks", body, url = "https://h.example/p?sn=998877")
        val chunks = ShadowLog.getLogsForTag("NetChunks").map { it.msg }
        assertEquals(3, chunks.size)
        chunks.forEachIndexed { index, chunk ->
            assertTrue(chunk, chunk.startsWith("part=${index + 1}/3 url=https://h.example/p?sn=<redacted>\n"))
        }
        // Joining the chunks with their first lines removed gives the redacted body back, so no
        // characters are lost or repeated at the splits.
        assertEquals(CoreLogRedactor.redact(body), chunks.joinToString("") { it.substringAfter('\n') })
        assertFalse(chunks.last().contains("abc123"))
    }
}
